// Stand-in of the host platform's UI toolkit: frontend windows (WindowEntity) and the renderer of their content.
package fleet.frontend.ui.layout.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.layout.LayoutCoordinates
import fleet.frontend.layout.Panel
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.WindowLayoutEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.impl.Ui

val LocalWindowEntity: ProvidableCompositionLocal<WindowEntity> = ProvidableCompositionLocal { error("not inside a frontend window") }
val LocalWindowLayoutEntity: ProvidableCompositionLocal<WindowLayoutEntity> = ProvidableCompositionLocal { error("not inside a frontend window") }

/** What renders the content of every frontend window, in the plug-in scope that registered it. */
class WindowContentRenderer(val scope: PluginScope, val render: @Composable NoriaContext.(WindowEntity) -> Unit)

@Volatile var windowContentRenderer: WindowContentRenderer? = null
  private set

/** Registers the content of frontend windows; the last registration wins. */
fun ContributionScope.windowContent(render: @Composable NoriaContext.(WindowEntity) -> Unit) {
  windowContentRenderer = WindowContentRenderer(contributorScope, render)
}

/** The window's frame around its editor area, which [editorDockArea] renders with the main panel. */
fun NoriaContext.renderFleetWindowLayout(windowEntity: WindowEntity, windowLayoutEntity: WindowLayoutEntity,
                                         editorDockArea: @Composable NoriaContext.(showMainBorder: Boolean, coordinates: LayoutCoordinates?, mainPanel: Panel) -> Unit) =
  CompositionLocalProvider(LocalWindowEntity provides windowEntity, LocalWindowLayoutEntity provides windowLayoutEntity) {
    Ui.root().element("layout", transparent = true) { NoriaContext.Impl.editorDockArea(false, null, windowLayoutEntity.mainPanel) }
  }

/** Records `panel` with one `tabs` per tab group and a `tab "<name>"` per tab. */
fun NoriaContext.dndDroppableWithBorder(showMainBorder: Boolean, coordinates: LayoutCoordinates?, panel: Panel) = Ui.root().element("panel") {
  panel.children.forEach { group -> Ui.root().element("tabs") { group.children.forEach { tab -> Ui.root().element("tab") { it.label = tab } } } }
}
