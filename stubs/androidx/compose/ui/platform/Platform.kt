// Stand-in of the host platform's UI toolkit: platform services (no file manager in the stand-in).
package androidx.compose.ui.platform

import androidx.compose.runtime.ProvidableCompositionLocal
import noria.windowManagement.extensions.FileManager

val LocalFileManager: ProvidableCompositionLocal<FileManager?> = ProvidableCompositionLocal { null }
