// Stand-in of the host platform's UI toolkit: the theme the UI starts with.
package fleet.frontend.theme

import fleet.compose.theme.Theme
import fleet.dock.api.KeyValueStorage
import fleet.dock.api.SelectedThemeState
import fleet.themes.DefaultTheme

/** The user's selected theme, else the one last stored, else the distribution's default. */
suspend fun loadStartupNoriaTheme(globalStorage: KeyValueStorage, preferredTheme: SelectedThemeState, defaultTheme: DefaultTheme): Theme =
  Theme(preferredTheme.themeId.value ?: globalStorage["theme"] ?: defaultTheme.themeId)
