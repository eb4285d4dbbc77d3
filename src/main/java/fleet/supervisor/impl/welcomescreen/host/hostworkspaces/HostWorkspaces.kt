/*
 * Renders a host's workspace panel on the welcome screen: a header and a status-dependent banner
 * or actions view above the workspace list, with a search input in the list while searching. One
 * focus requester, passed to defaultFocusOnEnter, is attached to whichever element is the entry
 * point for the current state. While the host isn't connected, the list can't take focus and an
 * overlay blocks mouse input.
 */
package fleet.supervisor.impl.welcomescreen.host.hostworkspaces

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester

import fleet.compose.foundation.autoFocus
import fleet.compose.foundation.defaultFocusOnEnter
import fleet.compose.foundation.nonFocusable
import fleet.supervisor.api.components.HostStatus
import fleet.supervisor.api.components.WelcomeScreenDetailView
import fleet.supervisor.api.components.WelcomeScreenListContent
import fleet.supervisor.api.components.WorkspaceSearchInputView
import fleet.supervisor.api.components.welcomeScreenDetailSpacing
import fleet.supervisor.impl.welcomescreen.host.HostViewModel

import noria.NoriaContext
import noria.ui.components.mouseBlocker
import noria.ui.core.boundary

@Composable
fun NoriaContext.HostWorkspaces(
  viewModel: HostViewModel,
  modifier: Modifier = Modifier
) = boundary {

  val workspaceListModel = hostWorkspacesListModel(viewModel)

  WelcomeScreenDetailView(modifier = modifier.defaultFocusOnEnter(viewModel.contentFocusRequester)) {

    if (!viewModel.searchViewModel.isSearching) {
      HostWorkspacesHeader(viewModel)
    }

    if (!viewModel.searchViewModel.isSearching) {
      when (viewModel.hostStatus) {
        // Each status branch takes contentFocusRequester so entering the detail view has a focus
        // target; while searching, the list takes it instead.
        HostStatus.Connecting -> HostConnectingBanner(Modifier.focusRequester(viewModel.contentFocusRequester))
        HostStatus.Connected -> HostWorkspacesQuickActionsView(viewModel, Modifier.focusRequester(viewModel.contentFocusRequester))
        HostStatus.Disconnected -> HostDisconnectBanner(viewModel, Modifier.focusRequester(viewModel.contentFocusRequester))
        HostStatus.Failed -> HostWorkspacesFailure(viewModel, Modifier.focusRequester(viewModel.contentFocusRequester))
      }
    }

    if(!viewModel.isFailed) {
      MouseBlocker(
        enabled = !viewModel.isConnected
      ) {
        WelcomeScreenListContent(
          workspaceListModel,
          modifier = (if (!viewModel.isConnected) Modifier.nonFocusable() else Modifier).let {
            if (viewModel.searchViewModel.isSearching) it.focusRequester(viewModel.contentFocusRequester) else it
          }
        ) {
          if (viewModel.searchViewModel.isSearching) {
            WorkspaceSearchInputView(viewModel = viewModel.searchViewModel,
              Modifier
                .padding(bottom = welcomeScreenDetailSpacing)
                .autoFocus())
          }
        }
      }
    }
  }
}

@Composable
private fun MouseBlocker(
  enabled: Boolean,
  modifier: Modifier = Modifier,
  content: @Composable BoxScope.() -> Unit,
) {
  Box(
    modifier = modifier,
    propagateMinConstraints = true,
  ) {
    // The Spacer is emitted after content so it lies on top, and matchParentSize sizes it to the
    // content without changing the Box's own measured size.
    content()
    // Overlay covering the content that swallows mouse input while enabled
    Spacer(Modifier
      .matchParentSize()
      .let { if (enabled) it.mouseBlocker() else it }
    )
  }
}
