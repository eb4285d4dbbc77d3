// Stand-in of the host platform's UI toolkit: colors and shapes (recorded, never drawn).
package androidx.compose.ui.graphics

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

data class Color(val argb: Long) {
  companion object {
    val Unspecified = Color(0)
  }
}

class Path {
  val ops = mutableListOf<String>()
  fun moveTo(x: Float, y: Float) { ops += "M $x $y" }
  fun lineTo(x: Float, y: Float) { ops += "L $x $y" }
  fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) { ops += "C $x1 $y1 $x2 $y2 $x3 $y3" }
  fun close() { ops += "Z" }
  fun transform(matrix: Matrix) { ops += "T ${matrix.ops}" }
}

class Matrix {
  val ops = mutableListOf<String>()
  fun translate(x: Float = 0f, y: Float = 0f) { ops += "t $x $y" }
  fun scale(x: Float = 1f, y: Float = 1f) { ops += "s $x $y" }
}

sealed class Outline {
  /**
   * Unlike Compose's Outline.Generic, which exposes its path as a property, this stub drops the
   * path it is given.
   */
  class Generic(path: Path) : Outline()
}

interface Shape {
  fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline
}
