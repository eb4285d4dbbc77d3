// Stand-in of the host platform's UI toolkit: animated visibility (shown or not; transitions are not played).
package androidx.compose.animation

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.runtime.Composable
import noria.NoriaContext

data class EnterTransition(val parts: List<String>) { operator fun plus(other: EnterTransition) = EnterTransition(parts + other.parts) }
data class ExitTransition(val parts: List<String>) { operator fun plus(other: ExitTransition) = ExitTransition(parts + other.parts) }

fun fadeIn(animationSpec: AnimationSpec) = EnterTransition(listOf("fadeIn $animationSpec"))
fun expandHorizontally(animationSpec: AnimationSpec) = EnterTransition(listOf("expandHorizontally $animationSpec"))
fun fadeOut(animationSpec: AnimationSpec) = ExitTransition(listOf("fadeOut $animationSpec"))
fun shrinkHorizontally(animationSpec: AnimationSpec) = ExitTransition(listOf("shrinkHorizontally $animationSpec"))

/**
 * Content leaves at once when visible turns false; Compose keeps it composed until the exit
 * transition ends.
 */
fun NoriaContext.AnimatedVisibility(visible: Boolean, enter: EnterTransition, exit: ExitTransition, content: @Composable NoriaContext.() -> Unit) {
  if (visible) content()
}
