// Stand-in of the host platform's UI toolkit: resource reading and modifier scopes.
package noria.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.impl.Ui

interface ResourceReader {
  suspend fun read(name: String): ByteArray?
}

fun NoriaContext.withModifier(modifier: Modifier, content: @Composable NoriaContext.() -> Unit) =
  Ui.root().element("modifier", modifier, transparent = true) { NoriaContext.Impl.content() }
