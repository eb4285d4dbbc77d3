/*
 * Registers the Connections page of the welcome screen and renders it as a navigation stack. The
 * page is a single object, stored in a WelcomeScreenItemExtensionEntity under its key. Its detail
 * pane starts on the existing-connections list and switches to the new-connection or
 * edit-connection screen as paths are pushed onto the shared stack.
 */
package fleet.supervisor.impl.welcomescreen.connections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import fleet.compose.theme.layout.NavigationView
import fleet.compose.theme.layout.rememberNavigationStack
import fleet.dock.connectors.WelcomeScreenItemKey
import fleet.kernel.plugins.ContributionScope
import fleet.supervisor.api.WelcomeScreenItem
import fleet.supervisor.api.WelcomeScreenItemExtensionEntity
import fleet.supervisor.impl.welcomescreen.connections.editconnection.EditConnection
import fleet.supervisor.impl.welcomescreen.connections.existingconnections.ExistingConnections
import fleet.supervisor.impl.welcomescreen.connections.newconnection.NewConnection

import noria.NoriaContext

internal object ConnectionsEmptyStateItem : WelcomeScreenItem {
  override fun key(): WelcomeScreenItemKey = WelcomeScreenItemKey.Connections

  /**
   * externalParams is not used by this page.
   */
  @Composable
  override fun NoriaContext.renderDetail(externalParams: Map<String, String>) {
    // The stack is remembered across recompositions and begins at ExistingConnections.
    val navigationStack = rememberNavigationStack<ConnectionsNavigationPath>(ConnectionsNavigationPath.ExistingConnections)
    // The view model is remembered together with the stack it was first built with, so screens
    // that push through it act on this same stack.
    val viewModel = remember { ConnectionsViewModel(navigationStack) }
    NavigationView(navigationStack) { path ->
      when (path) {
        ConnectionsNavigationPath.ExistingConnections -> ExistingConnections(viewModel)
        ConnectionsNavigationPath.NewConnection -> NewConnection(viewModel)
        is ConnectionsNavigationPath.EditConnection -> EditConnection(path.hostViewModel, navigationStack.canPop)
      }
    }
  }
}

/**
 * Creates a new extension entity on every call, without checking for an existing one under the
 * same key.
 */
fun ContributionScope.connectionsEmptyStateItem() {
  new(WelcomeScreenItemExtensionEntity) {
    it[WelcomeScreenItemExtensionEntity.keyAttr] = ConnectionsEmptyStateItem.key()
    it[WelcomeScreenItemExtensionEntity.itemAttr] = ConnectionsEmptyStateItem
  }
}
