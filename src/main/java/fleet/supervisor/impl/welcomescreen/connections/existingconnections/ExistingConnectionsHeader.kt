/*
 * Renders the header of the existing-connections list: a title filling the row's spare width,
 * followed by a New Connection button. The row carries a New Connection context action whose
 * callback pushes the NewConnection path onto the view model's navigation stack. The button holds
 * no navigation code itself; its click calls launchAction on an ActionContextCollector attached
 * through its modifier.
 */
package fleet.supervisor.impl.welcomescreen.connections.existingconnections

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import fleet.compose.theme.components.Button
import fleet.supervisor.api.components.HeaderTitle
import fleet.supervisor.impl.welcomescreen.connections.ConnectionActionId
import fleet.supervisor.impl.welcomescreen.connections.ConnectionsNavigationPath
import fleet.supervisor.impl.welcomescreen.connections.ConnectionsViewModel

import noria.NoriaContext
import noria.model.buildAction
import noria.remember
import noria.ui.core.ActionContextCollector
import noria.ui.core.actionContextCollector
import noria.ui.core.boundary
import noria.ui.core.contextActions

@Composable
internal fun NoriaContext.ExistingConnectionsHeader(viewModel: ConnectionsViewModel, modifier: Modifier = Modifier) {
  boundary {
    val newConnections = buildAction(id = ConnectionActionId.NewConnection.id, name = "New Connection…") {
      callback { viewModel.navigationStack.push(ConnectionsNavigationPath.NewConnection) }
    }

    Row(modifier.contextActions(newConnections), verticalAlignment = Alignment.CenterVertically) {
      // Weight 1f takes all width left after the button, pushing the button to the row's end.
      HeaderTitle(text = "Connections", modifier = Modifier.weight(1f))
      NewConnectionButton()
    }
  }
}

@Composable
private fun NoriaContext.NewConnectionButton(modifier: Modifier = Modifier) {
  boundary {
    // Remembered so the collector attached to the modifier is the same one whose launchAction the
    // click calls across recompositions.
    val actionContextCollector = remember { ActionContextCollector() }
    Button(
      modifier = modifier.actionContextCollector(actionContextCollector),
      text = "New Connection",
      onClick = actionContextCollector::launchAction,
    )
  }
}
