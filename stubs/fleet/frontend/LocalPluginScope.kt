// Stand-in of the host platform's UI toolkit: the plug-in scope the frontend's UI runs in.
package fleet.frontend

import androidx.compose.runtime.ProvidableCompositionLocal
import fleet.kernel.plugins.PluginScope

val LocalPluginScope: ProvidableCompositionLocal<PluginScope> = ProvidableCompositionLocal { error("no plug-in scope provided") }
