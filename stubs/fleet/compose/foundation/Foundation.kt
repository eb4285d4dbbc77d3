// Stand-in of the host platform's UI toolkit: focus modifiers.
package fleet.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

/** Takes the window's focus when shown while nothing (still shown) has it. */
fun Modifier.autoFocus(): Modifier = then(Modifier.Applier { n -> if (n.root.find(n.root.focusId) == null) n.root.focusId = n.id })

fun Modifier.defaultFocusOnEnter(focusRequester: FocusRequester): Modifier = this
fun Modifier.focusTraversalScope(): Modifier = this
fun Modifier.nonFocusable(): Modifier = this
