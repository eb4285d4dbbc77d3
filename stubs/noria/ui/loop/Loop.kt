// Stand-in of the host platform's UI toolkit: the render loop of the dock's UI.
package noria.ui.loop

import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import noria.NoriaContext
import noria.impl.Root

/** Renders [content] whenever its state changes while [body] runs; the UI and its effects end with [body]. */
suspend fun <T> withRenderLoopAndFrameClock(content: @Composable NoriaContext.() -> Unit, body: suspend CoroutineScope.() -> T): T = coroutineScope {
  val root = Root("dock", this, content)
  val loop = root.scope.launch { root.loop() }
  try {
    body()
  }
  finally {
    loop.cancel()
    root.dispose()
  }
}
