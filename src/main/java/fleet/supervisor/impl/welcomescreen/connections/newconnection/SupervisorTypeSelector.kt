/*
 * Shows one toggle tile for each available connection type, side by side with 12dp gaps. The
 * selected tile is the one whose key equals the view model's currentSupervisorKey, and clicking a
 * tile writes its key there, so the selection is one shared value.
 */
package fleet.supervisor.impl.welcomescreen.connections.newconnection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.button.ToggleTileButton
import fleet.supervisor.impl.welcomescreen.connections.ConnectionsViewModel
import noria.NoriaContext
import noria.impl.enterScope
import noria.impl.exitScope
import noria.ui.core.boundary

@Composable
fun NoriaContext.SupervisorTypeSelector(viewModel: ConnectionsViewModel, modifier: Modifier = Modifier) {
  boundary {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      for (connectionType in viewModel.availableConnectionTypes) {
        // each connection type gets its own keyed scope so its tile keeps its state
        noriaState?.enterScope(connectionType)
        boundary {
          // Every listed type must have a renderer, because requireNotNull throws
          // IllegalArgumentException when it is null.
          val renderer = requireNotNull(connectionType.renderer)
          // Selection compares keys, so two types sharing a key would both show as selected.
          ToggleTileButton(selected = viewModel.currentSupervisorKey == connectionType.key,
                           icon = renderer.icon,
                           label = renderer.name,
                           modifier = Modifier.weight(1f),
                           onClick = { viewModel.currentSupervisorKey = connectionType.key })
        }
        // This must close the scope opened above within the same iteration, so that each
        // enterScope is matched before the next type's scope opens.
        noriaState?.exitScope()
      }
    }
  }
}
