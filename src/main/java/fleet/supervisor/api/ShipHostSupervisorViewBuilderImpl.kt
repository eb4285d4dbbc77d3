/*
 * Collects a supervisor's view settings from the builder lambda, and in realize writes them as one
 * ShipHostSupervisorRenderer onto the supervisor's existing entity. The name, icon and priority
 * start from defaults in init and may be overwritten. The two connection renderers stay null
 * unless they are set. hostRenderer must run before realize, since realize reads the lateinit
 * display-name builders.
 */
package fleet.supervisor.api

import androidx.compose.ui.Modifier

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity

import fleet.compose.theme.ThemeKey
import fleet.frontend.icons.IconKeys
import fleet.supervisor.impl.ship.ShipHostSupervisorEntity
import fleet.supervisor.impl.ship.ShipHostSupervisorRenderer

import noria.ClosureContext
import noria.NoriaContext

internal class ShipHostSupervisorViewBuilderImpl<H : Any, P : Any, S : Any>(private val supervisor: ShipHostSupervisor<H, P, S>) : ShipHostSupervisorViewBuilder<H, P, S> {
  override var name: String
  override var icon: ThemeKey<String>
  override var priority: ShipHostSupervisorPriority
  private var newConnectionRenderer: (NoriaContext.(Modifier, ClosureContext.(H, P) -> Unit) -> Unit)? = null
  private var editConnectionRenderer: (NoriaContext.(P, Modifier, ClosureContext.(P) -> Unit) -> Unit)? = null
  /**
   * Assigned only in hostRenderer; if realize runs before that, reading it throws
   * UninitializedPropertyAccessException.
   */
  lateinit var hostDisplayNameBuilder: (H, P) -> String
  lateinit var shortHostDisplayNameBuilder: (H, P) -> String

  init {
    // The default name is the supervisor key's raw string.
    name = supervisor.key.key
    icon = IconKeys.terminal
    priority = ShipHostSupervisorPriority.Min
  }

  override fun newConnectionRenderer(renderer: NoriaContext.(Modifier, ClosureContext.(H, P) -> Unit) -> Unit) {
    newConnectionRenderer = renderer
  }

  override fun editConnectionRenderer(renderer: NoriaContext.(P, Modifier, ClosureContext.(P) -> Unit) -> Unit) {
    editConnectionRenderer = renderer
  }

  override fun hostRenderer(builder: ShipHostRendererBuilder<H, P>.() -> ShipHostRenderer): ShipHostRenderer {
    // Runs the caller's host lambda on a fresh builder. The lambda's returned renderer is
    // discarded, and only the builder's two name functions are kept.
    val hostRendererBuilder = ShipHostRendererBuilderImpl<H, P>().apply { builder() }
    hostDisplayNameBuilder = hostRendererBuilder.displayNameBuilder
    shortHostDisplayNameBuilder = hostRendererBuilder.shortDisplayNameBuilder
    return ShipHostRendererInstance
  }

  fun ChangeScope.realize() {
    @Suppress("UNCHECKED_CAST")
    requireNotNull(entity(ShipHostSupervisorEntity.keyAttr, supervisor.key)).let {
      // The cast widens the typed renderer to Any, Any so that it fits the attribute.
      it.set(ShipHostSupervisorEntity.rendererAttr, ShipHostSupervisorRenderer(name,
                                                                               icon,
                                                                               priority,
                                                                               hostDisplayNameBuilder,
                                                                               shortHostDisplayNameBuilder,
                                                                               newConnectionRenderer,
                                                                               editConnectionRenderer) as ShipHostSupervisorRenderer<Any, Any>)
    }
  }
}
