// Stand-in of the host platform's UI toolkit: overlays (recorded inside the element they are attached to).
package noria.ui.layout

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class OverlayHost(name: String)
val MainOverlayHost = OverlayHost("main")

fun Modifier.overlay(host: OverlayHost, content: @Composable BoxScope.() -> Unit): Modifier = then(Modifier.Applier { it.overlays += content })
