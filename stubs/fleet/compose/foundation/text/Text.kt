// Stand-in of the host platform's UI toolkit: fonts (nothing is drawn, so they are only held).
package fleet.compose.foundation.text

import androidx.compose.runtime.ProvidableCompositionLocal
import noria.ui.ResourceReader

class FontResources(fontPaths: List<*>, resourceReader: ResourceReader)

val localFontResources: ProvidableCompositionLocal<FontResources?> = ProvidableCompositionLocal { null }
