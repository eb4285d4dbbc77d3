// Stand-in of the host platform's UI toolkit: layout containers (recorded as transparent scopes) and sizing modifiers.
package androidx.compose.foundation.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import noria.NoriaContext
import noria.impl.Ui

typealias RowScope = NoriaContext
typealias ColumnScope = NoriaContext
typealias BoxScope = NoriaContext

object Arrangement {
  data class Spaced(val space: Dp)
  fun spacedBy(space: Dp) = Spaced(space)
  val Top = Spaced(0.dp)
  val Start = Spaced(0.dp)
}

enum class IntrinsicSize { Max }

data class PaddingValues(val start: Dp = 0.dp, val top: Dp = 0.dp, val end: Dp = 0.dp, val bottom: Dp = 0.dp)
fun PaddingValues(all: Dp) = PaddingValues(all, all, all, all)
fun PaddingValues(horizontal: Dp = 0.dp, vertical: Dp = 0.dp) = PaddingValues(horizontal, vertical, horizontal, vertical)

/**
 * Containers here pass only the modifier on and ignore alignment, arrangement and constraint
 * arguments, which Compose uses to place children.
 */
private fun layout(kind: String, modifier: Modifier, content: NoriaContext.() -> Unit) =
  Ui.root().element(kind, modifier, transparent = true) { NoriaContext.Impl.content() }

fun Box(modifier: Modifier = Modifier, contentAlignment: Alignment = Alignment.TopStart, propagateMinConstraints: Boolean = false,
        content: @Composable BoxScope.() -> Unit = {}) = layout("box", modifier, content)

fun Column(modifier: Modifier = Modifier, verticalArrangement: Arrangement.Spaced = Arrangement.Top,
           horizontalAlignment: Alignment.Horizontal = Alignment.Start, propagateMinConstraints: Boolean = false,
           isDetached: Boolean = false, content: @Composable ColumnScope.() -> Unit) = layout("column", modifier, content)

fun Row(modifier: Modifier = Modifier, horizontalArrangement: Arrangement.Spaced = Arrangement.Start,
        verticalAlignment: Alignment.Vertical = Alignment.Top, content: @Composable RowScope.() -> Unit) = layout("row", modifier, content)

fun Spacer(modifier: Modifier = Modifier) = layout("spacer", modifier) {}

/**
 * Each sizing and padding modifier returns the receiver unchanged, while in Compose each adds an
 * element to the chain.
 */
fun Modifier.fillMaxWidth(): Modifier = this
fun Modifier.height(height: Dp): Modifier = this
fun Modifier.heightIn(min: Dp = 0.dp, max: Dp = Dp(Float.MAX_VALUE)): Modifier = this
fun Modifier.width(width: Dp): Modifier = this
fun Modifier.width(intrinsicSize: IntrinsicSize): Modifier = this
fun Modifier.size(size: Dp): Modifier = this
fun Modifier.wrapContentWidth(align: Alignment.Horizontal = Alignment.CenterHorizontally): Modifier = this
fun Modifier.wrapContentHeight(align: Alignment.Vertical = Alignment.CenterVertically): Modifier = this
fun Modifier.padding(all: Dp): Modifier = this
fun Modifier.padding(horizontal: Dp = 0.dp, vertical: Dp = 0.dp): Modifier = this
fun Modifier.padding(start: Dp = 0.dp, top: Dp = 0.dp, end: Dp = 0.dp, bottom: Dp = 0.dp): Modifier = this
