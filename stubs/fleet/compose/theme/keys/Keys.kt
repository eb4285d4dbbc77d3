// Stand-in of the host platform's UI toolkit: theme keys by name.
package fleet.compose.theme.keys

import androidx.compose.ui.graphics.Color
import fleet.compose.theme.ThemeKey

data class TextStyleKey(val name: String)

object TextStyleKeys {
  val default = TextStyleKey("default")
  val defaultSemiBold = TextStyleKey("defaultSemiBold")
  val defaultMultiline = TextStyleKey("defaultMultiline")
  val header5SemiBold = TextStyleKey("header5SemiBold")
  val small = TextStyleKey("small")
  val Code = TextStyleKey("code")
}

private fun color(name: String, argb: Long) = ThemeKey(name, Color(argb))

object ThemeKeys {
  val backgroundPrimary = color("background.primary", 0xFF1E1E1E)
  val islandBackground = color("island.background", 0xFF252525)
  val textSecondary = color("text.secondary", 0xFF8C8C8C)
  val textDangerous = color("text.dangerous", 0xFFE55757)
  val textDisabled = color("text.disabled", 0xFF5C5C5C)
  val BannerSecondaryBackgroundError = color("banner.secondaryBackground.error", 0xFF3C1F1F)
  val listItemTextDefault = color("listItem.text.default", 0xFFD1D1D1)
  val listItemTextHovered = color("listItem.text.hovered", 0xFFD1D1D1)
  val listItemTextSelected = color("listItem.text.selected", 0xFFFFFFFF)
  val listItemTextFocused = color("listItem.text.focused", 0xFFFFFFFF)
  val listItemBackgroundDefault = color("listItem.background.default", 0x00000000)
  val listItemBackgroundHovered = color("listItem.background.hovered", 0xFF2E2E2E)
  val listItemBackgroundSelected = color("listItem.background.selected", 0xFF383838)
  val listItemBackgroundFocused = color("listItem.background.focused", 0xFF2F4A78)
  val listItemBorderDefault = color("listItem.border.default", 0x00000000)
  val listItemBorderHovered = color("listItem.border.hovered", 0xFF3C3C3C)
  val listItemBorderSelected = color("listItem.border.selected", 0xFF4A4A4A)
  val listItemBorderFocused = color("listItem.border.focused", 0xFF3D6BC4)
  val remoteLabelBackgroundSSH = color("remoteLabel.background.ssh", 0xFF263D2A)
  val remoteLabelBackgroundSpace = color("remoteLabel.background.space", 0xFF2B2A45)
  val remoteLabelBackgroundWSL = color("remoteLabel.background.wsl", 0xFF3D3226)
  val remoteLabelBackgroundDocker = color("remoteLabel.background.docker", 0xFF1F3345)
  val remoteLabelTextSSH = color("remoteLabel.text.ssh", 0xFF7CC48A)
  val remoteLabelTextSpace = color("remoteLabel.text.space", 0xFF9D97F0)
  val remoteLabelTextWSL = color("remoteLabel.text.wsl", 0xFFE0A85C)
  val remoteLabelTextDocker = color("remoteLabel.text.docker", 0xFF5CACE0)
}
