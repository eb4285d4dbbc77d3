// Stand-in of the host platform's UI toolkit: foundation modifiers (visual only; not part of the recorded tree).
package androidx.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

fun Modifier.background(color: Color, shape: Any? = null): Modifier = this
fun Modifier.focusGroup(): Modifier = this
