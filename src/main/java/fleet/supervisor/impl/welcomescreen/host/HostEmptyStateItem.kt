/*
 * Renders the welcome-screen detail for one host, switching between its workspace list, a
 * clone-from-git form and a connection editor through a navigation stack that starts on the
 * workspace list. A single remembered view model holds the host, the search and rename state and
 * that same stack. Every screen and the external-parameter handler share it, and descendants read
 * the host through localShipHost.
 */
package fleet.supervisor.impl.welcomescreen.host

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import fleet.compose.theme.layout.NavigationView
import fleet.compose.theme.layout.rememberNavigationStack
import fleet.dock.connectors.WelcomeScreenItemKey
import fleet.frontend.LocalPluginScope
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.supervisor.api.WelcomeScreenItem
import fleet.supervisor.api.localShipHost
import fleet.supervisor.api.components.WorkspaceRenameViewModel
import fleet.supervisor.api.components.WorkspaceSearchViewModel
import fleet.supervisor.impl.welcomescreen.connections.editconnection.EditConnection
import fleet.supervisor.impl.welcomescreen.host.hostworkspaces.HostWorkspaces
import fleet.supervisor.impl.welcomescreen.workspaces.clonefromgit.CloneFromGit

import noria.NoriaContext

class HostEmptyStateItem(
  private val key: WelcomeScreenItemKey.Host,
) : WelcomeScreenItem {
  override fun key(): WelcomeScreenItemKey = key

  @Composable
  override fun NoriaContext.renderDetail(externalParams: Map<String, String>) {
    // Nothing is rendered when the key does not resolve to a known host.
    val host = key.toShipHostEntity() ?: return
    val pluginScope = LocalPluginScope.current
    val windowEntity = LocalWindowEntity.current
    val navigationStack = rememberNavigationStack<HostNavigationPath>(HostNavigationPath.HostWorkspaces)
    // Without keys, remember builds the view model once and keeps it across recompositions, so
    // search and rename state survive redraws.
    val viewModel = remember {
      HostViewModel(
        host,
        WorkspaceSearchViewModel(),
        WorkspaceRenameViewModel(),
        navigationStack,
      )
    }
    // The effect restarts only when externalParams changes by equality, cancelling any earlier
    // run. The plugin scope and window are captured above because composition locals cannot be
    // read inside the coroutine.
    LaunchedEffect(externalParams) {
      handleExternalParams(externalParams, viewModel, pluginScope, windowEntity)
    }
    CompositionLocalProvider(
      localShipHost provides viewModel.host,
    ) {
      NavigationView(
        navigationStack,
        Modifier.hostFocusDataModifier(viewModel),
      ) { path: HostNavigationPath ->
        when (path) {
          HostNavigationPath.HostWorkspaces -> {
            HostWorkspaces(viewModel)
          }

          HostNavigationPath.CloneFromGit -> {
            CloneFromGit()
          }

          HostNavigationPath.EditConnection -> {
            // canPop is passed on so the editor knows whether a screen lies beneath it on the
            // stack.
            EditConnection(viewModel, navigationStack.canPop)
          }
        }
      }
    }
  }
}
