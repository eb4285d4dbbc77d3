// Stand-in of the host platform's UI toolkit: work started after the first frame.
package fleet.frontend.ui.reporting

import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.CoroutineScope
import noria.NoriaContext

/** Launched once, after the render that first shows the caller. */
fun NoriaContext.LaunchedOnFirstFrameFinished(block: suspend CoroutineScope.() -> Unit) = LaunchedEffect(Unit, block = block)
