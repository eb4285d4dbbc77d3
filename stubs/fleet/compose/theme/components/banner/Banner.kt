// Stand-in of the host platform's UI toolkit: banners.
package fleet.compose.theme.components.banner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.Icon
import noria.NoriaContext
import noria.impl.Ui

enum class BannerStyle { PRIMARY, DANGEROUS }

/** Records `banner "<text>"` (flagged dangerous for that style) with its icon, content and buttons inside. */
fun NoriaContext.Banner(text: String, style: BannerStyle, modifier: Modifier = Modifier, icon: ThemeKey<String>? = null,
                        buttons: (@Composable RowScope.() -> Unit)? = null, content: (@Composable NoriaContext.() -> Unit)? = null) =
  Ui.root().element("banner", modifier) { n ->
    n.label = text
    if (style == BannerStyle.DANGEROUS) n.flags += "dangerous"
    icon?.let { Icon(it) }
    content?.invoke(NoriaContext.Impl)
    buttons?.invoke(NoriaContext.Impl)
  }
