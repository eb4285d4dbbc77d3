/*
 * Draws the New Connection header row, with an optional back button followed by the title, 8dp
 * gaps between them and both centred vertically.
 */
package fleet.supervisor.impl.welcomescreen.connections.newconnection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.GhostButton
import fleet.frontend.icons.IconKeys
import fleet.supervisor.api.components.HeaderTitle
import fleet.supervisor.impl.welcomescreen.connections.ConnectionsViewModel
import noria.NoriaContext
import noria.ui.core.boundary

@Composable
fun NoriaContext.NewConnectionHeader(viewModel: ConnectionsViewModel, modifier: Modifier = Modifier) {
  boundary {
    Row(
      modifier = modifier,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically) {
      // The back button appears only while the view model's navigation stack can pop, and each
      // click pops one entry. When nothing can be popped, only the title is shown.
      if (viewModel.navigationStack.canPop) {
        GhostButton(icon = IconKeys.arrowLeft, onClick = { viewModel.navigationStack.pop() })
      }
      // weight(1f) lets the title fill whatever width the back button leaves in the row.
      HeaderTitle("New Connection", Modifier.weight(1f))
    }
  }
}
