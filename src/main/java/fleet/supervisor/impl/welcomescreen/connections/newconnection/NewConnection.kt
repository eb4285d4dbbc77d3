/*
 * Renders the pane for creating a new connection: a header, a supervisor type selector and, when
 * the selected supervisor supplies a new-connection renderer, that renderer's form inside a
 * vertical scroll. When the form submits a host id and parameters, the submit callback starts a
 * saga. The saga registers the host, waits until its side bar item exists, selects that item and
 * only then connects to the host.
 */
package fleet.supervisor.impl.welcomescreen.connections.newconnection

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.entity
import fleet.compose.foundation.defaultFocusOnEnter
import fleet.compose.theme.layout.outset
import fleet.frontend.LocalPluginScope
import fleet.kernel.rete.Rete
import fleet.kernel.saga
import fleet.kernel.waitFor
import fleet.supervisor.api.WelcomeScreenItemExtensionEntity
import fleet.supervisor.api.components.WelcomeScreenDetailTitle
import fleet.supervisor.api.components.WelcomeScreenDetailView
import fleet.supervisor.impl.ship.ShipHostSupervisorEntity
import fleet.supervisor.impl.ship.connect
import fleet.supervisor.impl.ship.registerHost
import fleet.supervisor.impl.welcomescreen.WelcomeScreenActionId
import fleet.supervisor.impl.welcomescreen.WelcomeScreenInternalDataKeys
import fleet.supervisor.impl.welcomescreen.connections.ConnectionsViewModel
import fleet.supervisor.impl.welcomescreen.host.toWelcomeScreenItemKey
import noria.NoriaContext
import noria.model.performAction
import noria.ui.components.hoverScrollBarThickness
import noria.ui.components.scroll
import noria.ui.core.ActionContextCollector
import noria.ui.core.ScrollDirection
import noria.ui.core.actionContextCollector
import noria.ui.core.boundary

@Composable
fun NoriaContext.NewConnection(
  viewModel: ConnectionsViewModel,
  modifier: Modifier = Modifier
) {
  boundary {
    // With no supervisor key selected this stays null, so the renderer is null too and only the
    // title and selector are shown.
    val currentSupervisor = viewModel.currentSupervisorKey?.let {
      entity(ShipHostSupervisorEntity.keyAttr, it)
    }
    val currentConnectionRenderer = currentSupervisor?.renderer?.newConnectionRenderer
    // The same focus requester goes to defaultFocusOnEnter here and to the selector below, so
    // entering the view puts focus on the selector.
    WelcomeScreenDetailView(modifier = modifier.defaultFocusOnEnter(viewModel.contentFocusRequester),) {
      WelcomeScreenDetailTitle {
        NewConnectionHeader(viewModel)
      }
      SupervisorTypeSelector(
        viewModel,
        modifier = Modifier.focusRequester(viewModel.contentFocusRequester)
      )
      // Supervisors without a newConnectionRenderer get no form and no scroll area.
      if (currentConnectionRenderer != null) {
        scroll(direction = ScrollDirection.VERTICAL,
               modifier = Modifier.outset(horizontal = hoverScrollBarThickness()),
               content = {
                 Box(
                   Modifier.focusGroup().padding(start = hoverScrollBarThickness(), end = hoverScrollBarThickness(), bottom = 8.dp),
                   propagateMinConstraints = true
                 ) {
                   val pluginScope = LocalPluginScope.current
                   // Remembered so that recompositions keep one collector, shared by the
                   // renderer's modifier and the submit callback.
                   val actionContextCollector = remember { ActionContextCollector() }
                   // The renderer calls this lambda with the host id and parameters; the action
                   // context is collected at that moment, before the saga starts.
                   currentConnectionRenderer(Modifier.actionContextCollector(actionContextCollector)) { hostId, hostParams ->
                     val actionContext = actionContextCollector.collectActionContext()
                     // Register the new host, select it in the side bar, then connect to it.
                     pluginScope.saga(currentSupervisor!!) {
                       val host = currentSupervisor.supervisor.registerHost(hostId, hostParams)
                       val sideBarKey = WelcomeScreenInternalDataKeys.sideBarKey
                       // Throws if the registered host has no side bar key, and then connect is
                       // never reached.
                       val sideBarItem = host.toWelcomeScreenItemKey()!!
                       // The item comes from trackShipHostsWorker; selecting it before would fall back to the first one.
                       waitFor { entity(WelcomeScreenItemExtensionEntity.keyAttr, sideBarItem) != null }
                       // Adds the item key to the context collected from the form, so
                       // SelectSideBarItem knows which item to select.
                       val context = actionContext.put(sideBarKey, sideBarItem)
                       performAction(context, WelcomeScreenActionId.SelectSideBarItem.id)
                       // The Rete is read from the saga's coroutine context; if it is absent, the
                       // !! throws and connect is never called.
                       val rete = coroutineContext[Rete]!!
                       // Runs only after the side bar selection action has been performed.
                       host.connect(currentSupervisor, rete)
                     }
                   }
                 }
               }
        )
      }
    }
  }
}
