/*
 * Builds the existing-connections detail view: the header goes in the title slot and the content
 * goes below it, both driven by the same ConnectionsViewModel.
 */
package fleet.supervisor.impl.welcomescreen.connections.existingconnections

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fleet.compose.foundation.defaultFocusOnEnter
import fleet.supervisor.api.components.WelcomeScreenDetailTitle
import fleet.supervisor.api.components.WelcomeScreenDetailView
import fleet.supervisor.impl.welcomescreen.connections.ConnectionsViewModel
import noria.NoriaContext

@Composable
fun NoriaContext.ExistingConnections(viewModel: ConnectionsViewModel, modifier: Modifier = Modifier) {
  // The caller's modifier is extended with defaultFocusOnEnter, using the contentFocusRequester
  // held by the view model.
  WelcomeScreenDetailView(
    modifier = modifier.defaultFocusOnEnter(viewModel.contentFocusRequester)) {
    WelcomeScreenDetailTitle {
      ExistingConnectionsHeader(viewModel)
    }
    ExistingConnectionsContent(viewModel)
  }
}
