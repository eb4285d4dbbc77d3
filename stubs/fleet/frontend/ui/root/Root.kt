// Stand-in of the host platform's UI toolkit: the window header.
package fleet.frontend.ui.root

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val LocalWindowHeaderHeight: ProvidableCompositionLocal<Dp> = ProvidableCompositionLocal { 40.dp }
