// Stand-in of the host platform's UI toolkit: animation specs.
package androidx.compose.animation.core

enum class Easing { EaseIn, EaseOut }
val EaseIn = Easing.EaseIn
val EaseOut = Easing.EaseOut

data class AnimationSpec(val durationMillis: Int, val easing: Easing)
fun tween(durationMillis: Int, easing: Easing) = AnimationSpec(durationMillis, easing)
