// Stand-in of the host platform's UI toolkit: focus requests (the driver's focused element).
package androidx.compose.ui.focus

import androidx.compose.ui.Modifier
import noria.impl.UiNode

class FocusRequester {
  @Volatile internal var node: UiNode? = null
  fun requestFocus() { node?.let { it.root.focusId = it.id } }
}

fun Modifier.focusRequester(focusRequester: FocusRequester): Modifier = then(Modifier.Applier { focusRequester.node = it })
