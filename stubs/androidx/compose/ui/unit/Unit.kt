// Stand-in of the host platform's UI toolkit: sizes and densities.
package androidx.compose.ui.unit

import kotlin.math.roundToInt

@JvmInline
value class Dp(val value: Float) : Comparable<Dp> {
  override fun compareTo(other: Dp) = value.compareTo(other.value)
  override fun toString() = "${value}dp"
}

val Int.dp: Dp get() = Dp(toFloat())

interface Density {
  val density: Float
  fun Dp.roundToPx(): Int = (value * density).roundToInt()
}

enum class LayoutDirection
