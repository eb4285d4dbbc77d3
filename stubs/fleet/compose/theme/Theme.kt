// Stand-in of the host platform's UI toolkit: themes, theme keys, windows and theme-related locals.
package fleet.compose.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import fleet.compose.theme.components.Thickness
import frontend.icons.FrontendResourceReader
import noria.NoriaContext
import noria.impl.Ui
import noria.ui.ResourceReader
import noria.ui.events.Keymap
import noria.windowManagement.api.Size
import noria.windowManagement.extensions.RenderApis

/** A named value of the theme; [default] is used when the theme has none (icon keys default to their name). */
data class ThemeKey<T>(val name: String, val default: T? = null)

class Theme(val name: String, private val values: Map<String, Any> = emptyMap()) {
  @Suppress("UNCHECKED_CAST")
  fun <T> getOrNull(key: ThemeKey<T>): T? = (values[key.name] ?: key.default) as T?
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: ThemeKey<T>): T = (getOrNull(key) ?: key.name) as T
  override fun toString() = "Theme($name)"
}

val localTheme: ProvidableCompositionLocal<Theme> = ProvidableCompositionLocal { Theme("default") }
@get:JvmName("currentTheme")
val theme: Theme get() = localTheme.current
fun getTheme(): Theme = localTheme.current

val LocalContentColor: ProvidableCompositionLocal<Color> = ProvidableCompositionLocal { Color.Unspecified }
val localPreferredRenderingApi: ProvidableCompositionLocal<String?> = ProvidableCompositionLocal { null }
val localResourceReader: ProvidableCompositionLocal<ResourceReader> = ProvidableCompositionLocal { FrontendResourceReader() }
val localAnalytics: ProvidableCompositionLocal<Any?> = ProvidableCompositionLocal { null }

fun Modifier.surface(fill: Color, thickness: Thickness, borderColor: Color, shape: Any?): Modifier = this

/** A native window of the dock's UI, recorded as `window "<title>"`; the driver lists it among the windows. */
fun NoriaContext.Window(initialSize: Size, initialPosition: Size?, minimumSize: Size?, title: String, icons: List<ByteArray>, background: Int?,
                        isFullScreen: Boolean, customTitleBarHeight: Float? = null, keymap: Keymap, preferredRenderingApi: RenderApis,
                        content: @Composable NoriaContext.() -> Unit) = Ui.root().element("window") { n ->
  n.label = title
  NoriaContext.Impl.content()
}
