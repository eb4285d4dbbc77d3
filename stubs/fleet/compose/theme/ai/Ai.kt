// Stand-in of the host platform's UI toolkit: AI theme keys.
package fleet.compose.theme.ai

import androidx.compose.ui.graphics.Color
import fleet.compose.theme.ThemeKey

object AiThemeKeys {
  val aiIconBackground = ThemeKey("ai.iconBackground", Color(0xFF8A5CF5))
}
