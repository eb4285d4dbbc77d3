// Stand-in of the host platform's UI toolkit: drawing modifiers.
package androidx.compose.ui.draw

import androidx.compose.ui.Modifier

/** Shown as "dimmed" when below one. */
fun Modifier.alpha(alpha: Float): Modifier = if (alpha < 1f) then(Modifier.Applier { it.flags.add("dimmed") }) else this
