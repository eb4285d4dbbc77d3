// Stand-in of the host platform's UI toolkit: custom layout (kept, never measured: the recorded tree has no geometry).
package androidx.compose.ui.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density

interface Measurable
class Constraints(maxWidth: Int = Int.MAX_VALUE, maxHeight: Int = Int.MAX_VALUE)
class MeasureResult(width: Int, height: Int)
class PlacementScope

class MeasureScope(override val density: Float = 1f) : Density {
  fun layout(width: Int, height: Int, placementBlock: PlacementScope.() -> Unit): MeasureResult = MeasureResult(width, height)
}

class LayoutModifier(measure: MeasureScope.(Measurable, Constraints) -> MeasureResult) : Modifier.Element

fun Modifier.layout(measure: MeasureScope.(Measurable, Constraints) -> MeasureResult): Modifier = then(LayoutModifier(measure))

/** Where an element was placed; the stand-in places nothing, so none is ever handed out. */
class LayoutCoordinates
