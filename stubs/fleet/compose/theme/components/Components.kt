// Stand-in of the host platform's UI toolkit: themed components (text, icons, buttons, menus, item colors).
package fleet.compose.theme.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.keys.TextStyleKey
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.TextMatching
import fleet.compose.theme.theme
import noria.NoriaContext
import noria.impl.Ui
import noria.impl.UiNode
import noria.model.ActionContext
import noria.ui.components.localPopupClose
import noria.ui.events.ActionScope
import noria.ui.events.HandlerScope

val defaultIconSize: Dp = 16.dp

internal val ThemeKey<String>.shortName: String get() = name.substringAfterLast('.')

/** Records `text "<text>"`. */
fun NoriaContext.UiText(text: String, color: Color = Color.Unspecified, style: TextStyleKey = TextStyleKeys.default, modifier: Modifier = Modifier,
                        paragraphStyle: NoriaParagraphStyle = NoriaParagraphStyle.SingleLine) =
  Ui.root().element("text", modifier) { it.label = text }

/** The text as shown; the stand-in records no highlighting. */
fun buildStringWithMatcher(text: String, matcher: TextMatching.Matcher?): String = text

/** Records `icon "<name>"` by the key's last name segment. */
fun NoriaContext.Icon(key: ThemeKey<String>, size: Dp = defaultIconSize, modifier: Modifier = Modifier, colorOverrides: Map<String, Color> = emptyMap()) =
  Ui.root().element("icon", modifier) { it.label = key.shortName }

data class ButtonDecorations(val height: Dp, val iconTints: Map<String, Color> = emptyMap())
data class ButtonStyle(val name: String, val decorations: ButtonDecorations)

fun ghostButtonStyle() = ButtonStyle("ghost", ButtonDecorations(24.dp))
fun tinyGhostButtonStyle() = ButtonStyle("tinyGhost", ButtonDecorations(16.dp))
fun largePrimaryButtonStyle() = ButtonStyle("largePrimary", ButtonDecorations(32.dp))
private fun defaultButtonStyle() = ButtonStyle("default", ButtonDecorations(24.dp))

internal fun UiNode.clickWith(enabled: Boolean, onClick: HandlerScope.() -> Unit) {
  if (enabled) this.onClick = { context -> ActionScope(context).run(onClick) } else flags += "disabled"
}

internal fun button(label: String, modifier: Modifier, enabled: Boolean, flag: String?, onClick: HandlerScope.() -> Unit) =
  Ui.root().element("button", modifier) { n ->
    n.label = label
    flag?.let { n.flags += it }
    n.clickWith(enabled, onClick)
  }

fun NoriaContext.Button(modifier: Modifier = Modifier, text: String, enabled: Boolean = true, style: ButtonStyle = defaultButtonStyle(),
                        onClick: HandlerScope.() -> Unit) = button(text, modifier, enabled, null, onClick)

fun NoriaContext.PrimaryButton(modifier: Modifier = Modifier, text: String, enabled: Boolean = true, onClick: HandlerScope.() -> Unit) =
  button(text, modifier, enabled, "primary", onClick)

fun NoriaContext.DangerousButton(modifier: Modifier = Modifier, text: String, enabled: Boolean = true, onClick: HandlerScope.() -> Unit) =
  button(text, modifier, enabled, "dangerous", onClick)

/** A borderless button showing only its icon, recorded by the icon's name. */
fun NoriaContext.GhostButton(icon: ThemeKey<String>, modifier: Modifier = Modifier, style: ButtonStyle = ghostButtonStyle(), enabled: Boolean = true,
                             onClick: HandlerScope.() -> Unit) = button(icon.shortName, modifier, enabled, null, onClick)

interface ItemOpts {
  val isSelected: Boolean
  val isFocused: Boolean
  val isHovered: Boolean
  val isCursor: Boolean get() = false
}

data class ItemCellColors(val text: Color, val secondaryText: Color, val fill: Color, val border: Color)

fun NoriaContext.itemCellColors(opts: ItemOpts): ItemCellColors {
  val state = when {
    opts.isSelected && opts.isFocused -> 0
    opts.isSelected -> 1
    opts.isHovered -> 2
    else -> 3
  }
  return with(ThemeKeys) {
    ItemCellColors(
      text = theme[listOf(listItemTextFocused, listItemTextSelected, listItemTextHovered, listItemTextDefault)[state]],
      secondaryText = theme[textSecondary],
      fill = theme[listOf(listItemBackgroundFocused, listItemBackgroundSelected, listItemBackgroundHovered, listItemBackgroundDefault)[state]],
      border = theme[listOf(listItemBorderFocused, listItemBorderSelected, listItemBorderHovered, listItemBorderDefault)[state]],
    )
  }
}

enum class Thickness { Regular }

sealed class MenuItem {
  /** [action] gets the context of the menu item's element; the popup closes after it when [closeOnAction]. */
  class Action(val title: String, val textColor: ThemeKey<Color>? = null, val enabled: Boolean = true, val checkmark: ThemeKey<String>? = null,
               val closeOnAction: Boolean = true, val action: (ActionContext) -> Unit) : MenuItem()

  data object Separator : MenuItem()
}

/** Records `menu` with `menu-item "<title>"` and `separator` children. */
fun NoriaContext.Menu(items: List<MenuItem>, modifier: Modifier = Modifier) = Ui.root().element("menu", modifier) {
  val close = localPopupClose.current
  items.forEach { item ->
    when (item) {
      MenuItem.Separator -> Ui.root().element("separator") {}
      is MenuItem.Action -> Ui.root().element("menu-item") { n ->
        n.label = item.title
        if (item.checkmark != null) n.flags += "checked"
        if (item.textColor == ThemeKeys.textDangerous) n.flags += "dangerous"
        if (item.enabled) n.onClick = { context -> item.action(context); if (item.closeOnAction) close() } else n.flags += "disabled"
      }
    }
  }
}
