// Stand-in of the host platform's UI toolkit: tile buttons.
package fleet.compose.theme.components.button

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.clickWith
import noria.NoriaContext
import noria.impl.Ui
import noria.ui.events.HandlerScope

object TileButtons {
  val contentPadding = PaddingValues(12.dp, 12.dp, 12.dp, 12.dp)
}

/** Records `tile` around its content; clicking any of its content clicks the tile. */
fun NoriaContext.TileButton(onClick: HandlerScope.() -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true,
                            contentPadding: PaddingValues = TileButtons.contentPadding, content: @Composable RowScope.() -> Unit) =
  Ui.root().element("tile", modifier) { n ->
    n.clickWith(enabled, onClick)
    NoriaContext.Impl.content()
  }

/** Records `toggle "<label>"`, checked while [selected]. */
fun NoriaContext.ToggleTileButton(selected: Boolean, icon: ThemeKey<String>, label: String, modifier: Modifier = Modifier, onClick: HandlerScope.() -> Unit) =
  Ui.root().element("toggle", modifier) { n ->
    n.label = label
    if (selected) n.flags += "checked"
    n.clickWith(true, onClick)
    Icon(icon)
  }
