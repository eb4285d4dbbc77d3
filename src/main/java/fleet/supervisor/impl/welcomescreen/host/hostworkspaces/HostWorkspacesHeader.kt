/*
 * Renders a host's workspace-list header and the banners shown while its connection is lost or
 * being established, all from one HostViewModel. HostWorkspacesHeader stacks a title row over an
 * optional hint. The row shows the host's status, its name, a search button and a more-actions
 * popup, and carries an Edit… context action. The disconnect banner's Connect button starts a
 * connection in the current plugin scope, while the connecting banner only shows a spinner.
 */
package fleet.supervisor.impl.welcomescreen.host.hostworkspaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.PrimaryButton
import fleet.compose.theme.components.banner.Banner
import fleet.compose.theme.components.banner.BannerStyle
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.components.progressIndicators.ProgressSpinner
import fleet.frontend.LocalPluginScope
import fleet.frontend.icons.IconKeys
import fleet.supervisor.api.components.HeaderSubtitle
import fleet.supervisor.api.components.HeaderTitle
import fleet.supervisor.api.components.LargeHostStatusView
import fleet.supervisor.api.components.WelcomeScreenDetailTitle
import fleet.supervisor.api.components.WorkspaceSearchButton
import fleet.supervisor.api.components.HostStatus
import fleet.supervisor.api.components.canBeConnected
import fleet.supervisor.impl.ship.isAvailableInUI
import fleet.supervisor.impl.welcomescreen.connections.existingconnections.ShipHostMoreMenu
import fleet.supervisor.impl.welcomescreen.host.HostViewModel
import fleet.supervisor.impl.welcomescreen.workspaces.WorkspaceActionId

import noria.NoriaContext
import noria.memo
import noria.model.buildAction
import noria.ui.withModifier
import noria.ui.core.contextActions
import noria.ui.components.iconPopupButton

@Composable
fun NoriaContext.HostWorkspacesHeader(viewModel: HostViewModel, modifier: Modifier = Modifier) {
  Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
    WelcomeScreenDetailTitle { TitleView(viewModel) }
    // The hint appears only for a connected host with no workspaces, pointing the user at ways to
    // create one.
    if (!viewModel.hasWorkspaces && viewModel.hostStatus == HostStatus.Connected) {
      HeaderSubtitle("Create new empty workspace, open folder or checkout repository.")
    }
  }
}

@Composable
private fun NoriaContext.TitleView(viewModel: HostViewModel, modifier: Modifier = Modifier) {
  // The action is attached to the whole row through contextActions, so Edit… is offered from
  // anywhere on the title rather than from a dedicated button.
  val editConnection = buildAction(
    id = WorkspaceActionId.EditConnection.id,
    name = "Edit…",
    perform = { viewModel.editConnection() }
  )

  Row(modifier.contextActions(editConnection), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
    LargeHostStatusView(viewModel.hostStatus)
    val displayName = memo { viewModel.displayName }
    // Weight 1f gives the title the remaining width, which pushes the search and more buttons to
    // the row's end.
    HeaderTitle(displayName, Modifier.weight(1f))
    // Search is offered only when there are workspaces to search and the host is connected.
    if (viewModel.hasWorkspaces && viewModel.isConnected) {
      WorkspaceSearchButton(viewModel.searchViewModel)
    }

    if (viewModel.host.isAvailableInUI) {
      ShipHostMoreButton(viewModel)
    }
  }
}

@Composable
private fun NoriaContext.ShipHostMoreButton(viewModel: HostViewModel, modifier: Modifier = Modifier) {
  withModifier(modifier.tooltip("More…")) {
    iconPopupButton(icon = IconKeys.moreVertical) {
      ShipHostMoreMenu(viewModel)
    }
  }
}

@Composable
fun NoriaContext.HostDisconnectBanner(viewModel: HostViewModel, modifier: Modifier = Modifier) {
  Banner(
    text = "Remote machine has been disconnected",
    style = BannerStyle.PRIMARY,
    modifier = modifier,
    icon = IconKeys.warningOutline,
  ) {
    HostConnectButton(viewModel)
  }
}

@Composable
fun NoriaContext.HostConnectingBanner(modifier: Modifier = Modifier) {
  // The spinner fills the banner's buttons slot, so this banner offers no action while connecting.
  Banner(
    text = "Connecting...",
    style = BannerStyle.PRIMARY,
    modifier = modifier,
    buttons = {
      ProgressSpinner()
    }
  )
}

@Composable
private fun NoriaContext.HostConnectButton(viewModel: HostViewModel, modifier: Modifier = Modifier) {
  // CompositionLocal values can only be read during composition, so the scope is captured here for
  // later use inside the click handler.
  val pluginScope = LocalPluginScope.current
  // When the host cannot be connected, the button stays visible but disabled.
  val canBeConnected = viewModel.host.canBeConnected
  PrimaryButton(
    modifier = modifier,
    text = "Connect",
    enabled = canBeConnected,
    onClick = { viewModel.connect(pluginScope) }
  )
}
