/*
 * Draws a header's two lines of text: a title in the semibold header style, and a subtitle in the
 * default style with the theme's secondary text colour.
 */
package fleet.supervisor.api.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import noria.NoriaContext

@Composable
fun NoriaContext.HeaderTitle(text: String, modifier: Modifier = Modifier) {
  UiText(text = text, style = TextStyleKeys.header5SemiBold, modifier = modifier)
}

@Composable
fun NoriaContext.HeaderSubtitle(text: String, modifier: Modifier = Modifier) {
  UiText(text = text, color = theme[ThemeKeys.textSecondary], style = TextStyleKeys.default, modifier = modifier)
}
