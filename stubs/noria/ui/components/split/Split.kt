// Stand-in of the host platform's UI toolkit: split views (both parts recorded in order).
package noria.ui.components.split

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import noria.NoriaContext
import noria.impl.Ui

enum class SplitDirection { HORIZONTAL }
enum class SplitPart { FIRST }

sealed class StretchPolicy {
  data class PartPreserve(val part: SplitPart, val size: Dp, val minSize: Dp) : StretchPolicy()
}

class SplitBuilder {
  internal val parts = arrayOfNulls<NoriaContext.() -> Unit>(2)
  fun firstChild(content: @Composable NoriaContext.() -> Unit) { parts[0] = content }
}

fun NoriaContext.splitView(direction: SplitDirection, stretchPolicy: StretchPolicy, builder: SplitBuilder.() -> Unit) =
  Ui.root().element("split", transparent = true) { SplitBuilder().apply(builder).parts.forEach { it?.invoke(NoriaContext.Impl) } }
