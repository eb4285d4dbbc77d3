// Stand-in of the host platform's UI toolkit: the window's empty tab area.
package fleet.frontend.ui.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fleet.frontend.layout.TabGroup
import noria.NoriaContext
import noria.impl.Ui

/** The area shown when [tabGroup] has no tabs (files dropped on it would open there). */
fun NoriaContext.EmptyTabsDroppable(tabGroup: TabGroup, modifier: Modifier = Modifier, content: @Composable NoriaContext.() -> Unit) =
  Ui.root().element("empty-tabs", modifier, transparent = true) { NoriaContext.Impl.content() }
