/*
 * Declares what a supervisor contribution can configure: a display name, an icon and a priority,
 * plus renderers for new connections, edited connections and hosts.
 */
package fleet.supervisor.api

import androidx.compose.ui.Modifier

import fleet.compose.theme.ThemeKey

import noria.ClosureContext
import noria.NoriaContext

sealed interface ShipHostSupervisorViewBuilder<H : Any, P : Any, S : Any> {
  var name: String
  var icon: ThemeKey<String>
  var priority: ShipHostSupervisorPriority
  fun newConnectionRenderer(renderer: NoriaContext.(Modifier, ClosureContext.(H, P) -> Unit) -> Unit)
  fun editConnectionRenderer(renderer: NoriaContext.(P, Modifier, ClosureContext.(P) -> Unit) -> Unit)
  /**
   * Its result is what the view builder lambda returns.
   */
  fun hostRenderer(builder: ShipHostRendererBuilder<H, P>.() -> ShipHostRenderer): ShipHostRenderer
}
