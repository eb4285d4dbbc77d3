/*
 * Shows the parsed license agreement tree inside a vertical scroll area whose scroll bar is always
 * visible; the class is a function value that takes the NoriaContext to render into.
 */
package fleet.supervisor.impl.dockui.licensing

import fleet.supervisor.impl.dockui.licensing.parser.Node
import noria.NoriaContext
import noria.ui.components.ScrollBarVisibility
import noria.ui.components.scroll
import noria.ui.core.ScrollDirection

internal class LicenseAgreementContentScroll(private val contentRoot: Node.ParentNode) : (NoriaContext) -> Unit {
  override fun invoke(noriaContext: NoriaContext): Unit = noriaContext.scroll(
    direction = ScrollDirection.VERTICAL,
    scrollBarVisibility = ScrollBarVisibility.ALWAYS_VISIBLE,
  ) { LicenseAgreementContent(contentRoot = contentRoot) }
}
