// Stand-in of the host platform's UI toolkit: selectable text (all recorded text can be read from the tree).
package noria.ui.text.selection

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.impl.Ui

fun NoriaContext.NoriaSelectionContainer(modifier: Modifier = Modifier, content: @Composable NoriaContext.() -> Unit) =
  Ui.root().element("selection", modifier, transparent = true) { NoriaContext.Impl.content() }
