// Stand-in of the host platform: the theme a distribution starts with.
package fleet.themes

data class DefaultTheme(val themeId: String)
