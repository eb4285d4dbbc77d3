/*
 * Renders the welcome screen's list of existing host connections and each host's popup menu.
 * ExistingConnectionsContent reads every ShipHostEntity, and shipHostsListItems keeps those
 * available in the UI and orders them most recently used first. Each row is drawn by
 * ShipHostItemView with a status indicator, the display name and a "more" button that opens
 * ShipHostMoreMenu. Selecting a row writes the current time into the host's latestUseDate, which
 * that sort reads to place it first, and then fires the side-bar selection action. The menu offers
 * connect or disconnect according to host status, auto-connect toggling, editing, removal and, in
 * internal mode, a simulated failure toggle.
 */
package fleet.supervisor.impl.welcomescreen.connections.existingconnections

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.ItemOpts
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.LocalPluginScope
import fleet.frontend.actions.windowEntity
import fleet.frontend.icons.IconKeys
import fleet.frontend.isInternalMode
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.components.HostStatus
import fleet.supervisor.api.components.HostStatusView
import fleet.supervisor.impl.ship.isAvailableInUI
import fleet.supervisor.impl.welcomescreen.WelcomeScreenActionId
import fleet.supervisor.impl.welcomescreen.WelcomeScreenInternalDataKeys
import fleet.supervisor.impl.welcomescreen.connections.ConnectionsViewModel
import fleet.supervisor.impl.welcomescreen.host.HostViewModel
import fleet.supervisor.impl.welcomescreen.host.toWelcomeScreenItemKey
import fleet.supervisor.impl.welcomescreen.workspaces.WorkspaceActionId
import kotlinx.datetime.Clock
import noria.NoriaContext
import noria.memo
import noria.model.Propagate
import noria.model.buildAction
import noria.model.performAction
import noria.remember
import noria.ui.components.iconPopupButton
import noria.ui.components.list.ListItem
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.defaultListItemSpacing
import noria.ui.components.list.listModel
import noria.ui.components.list.listView
import noria.ui.core.boundary
import noria.ui.core.contextActions
import noria.ui.withModifier

@Composable
fun NoriaContext.ExistingConnectionsContent(viewModel: ConnectionsViewModel, modifier: Modifier = Modifier) = boundary {
  val hosts = ShipHostEntity.all()
  val scope = LocalPluginScope.current
  val items = shipHostsListItems(viewModel, hosts)
  // Only the first selected entity is used; if it yields no welcome-screen key nothing is written
  // or selected, yet Propagate.STOP is returned either way so the event goes no further.
  val model = listModel(items, options = ListViewOptions(useGroups = true, itemSpacing = defaultListItemSpacing()), onSelect = { hostEntities ->
    val host = hostEntities.firstOrNull()?.toWelcomeScreenItemKey()
    if (host != null) {
      // remember when the host was last used, then select it in the side bar
      scope.changeAsync { set(hostEntities.first(), ShipHostEntity.latestUseDate, Clock.System.now().toEpochMilliseconds()) }
      // The side-bar key travels in the action context rather than as an argument, so the
      // SelectSideBarItem handler must read it from WelcomeScreenInternalDataKeys.sideBarKey.
      performAction(actionContext.put(WelcomeScreenInternalDataKeys.sideBarKey, host), WelcomeScreenActionId.SelectSideBarItem.id)
    }
    Propagate.STOP
  })
  // Binding the view model's contentFocusRequester lets other code holding the same
  // ConnectionsViewModel move focus into this list.
  listView(model, modifier.focusRequester(viewModel.contentFocusRequester), focusable = true)
}

private fun shipHostsListItems(
  viewModel: ConnectionsViewModel,
  shipHosts: Collection<ShipHostEntity>,
): List<ListItem<ShipHostEntity>> {
  // Hosts not available in the UI are dropped here, so they never get a row.
  val visibleShipHosts = shipHosts.filter { host ->
    host.isAvailableInUI
  }
  // Newest use comes first: hosts last used at 300 and 100 ms are listed in that order. remember
  // keeps one HostViewModel per row across recompositions instead of building a new one each time.
  return visibleShipHosts.sortedByDescending { it.latestUseDate }.map { host ->
    ListItem(host.eid, host, host.eid, content = { opts ->
      val hostViewModel = remember { HostViewModel(host) }
      ShipHostItemView(viewModel = viewModel, hostViewModel = hostViewModel, opts = opts)
    })
  }
}

@Composable
private fun NoriaContext.ShipHostItemView(viewModel: ConnectionsViewModel, hostViewModel: HostViewModel, opts: ItemOpts, modifier: Modifier = Modifier) {
  val context = this
  val colors = context.itemCellColors(opts)

  // The row's context Edit action hands its dynamic part to editConnectionDynamic, which receives
  // both the row's HostViewModel and the list's ConnectionsViewModel.
  val editConnectionAction = buildAction(WorkspaceActionId.EditConnection.id, "Edit…") {
    dynamic { editConnectionDynamic(hostViewModel, viewModel) }
  }
  // focusGroup makes the row's focusable children a single traversal unit, and the fill comes from
  // itemCellColors(opts), so it follows the item's state in the list.
  Row(modifier.focusGroup().contextActions(editConnectionAction)
    .background(colors.fill, RoundedCornerShape(8.dp))
    .padding(12.dp, 8.dp),
  horizontalArrangement = Arrangement.spacedBy(6.dp),
  verticalAlignment = Alignment.CenterVertically) {
    HostStatusView(status = hostViewModel.hostStatus, modifier = modifier)
    val displayName = memo {
      hostViewModel.displayName
    }
    // weight(1F) gives the name all leftover width, pushing the more button to the row's end.
    UiText(displayName,
           colors.text, TextStyleKeys.defaultSemiBold,
           modifier = Modifier.weight(1F))
    ShipHostMoreButton(viewModel = hostViewModel)
  }
}

@Composable
private fun NoriaContext.ShipHostMoreButton(viewModel: HostViewModel, modifier: Modifier = Modifier) = boundary {
  withModifier(modifier.tooltip("More…")) {
    iconPopupButton(icon = IconKeys.moreVertical) {
      ShipHostMoreMenu(viewModel = viewModel)
    }
  }
}

@Composable
fun NoriaContext.ShipHostMoreMenu(
  viewModel: HostViewModel,
  modifier: Modifier = Modifier,
) {
  val scope = LocalPluginScope.current
  val windowEntity = LocalWindowEntity.current
  val menuItems = buildList {
    // Connected and Connecting both offer Disconnect, so a pending connection is cancelled the
    // same way; Disconnected and Failed offer a connect action, labelled Reconnect only after a
    // failure and enabled only when canBeConnected.
    when (val hostStatus = viewModel.hostStatus) {
      HostStatus.Connected, HostStatus.Connecting -> {
        add(MenuItem.Action("Disconnect…", textColor = ThemeKeys.textDangerous, closeOnAction = true) {
          viewModel.disconnect(scope = scope, windowEntity = windowEntity)
        })
      }
      HostStatus.Disconnected, HostStatus.Failed -> {
        val connectionName = when (hostStatus) {
          HostStatus.Failed -> "Reconnect"
          else -> "Connect"
        }
        add(MenuItem.Action(connectionName, enabled = viewModel.canBeConnected, closeOnAction = true) {
          viewModel.connect(scope)
        })
      }
    }
    // The separator and the auto-connect toggle are added whatever the status; the checkmark shows
    // the host's current autoConnect flag.
    add(MenuItem.Separator)
    add(MenuItem.Action("Connect Automatically",
                        checkmark = if (viewModel.host.autoConnect) IconKeys.checkmark else null,
                        closeOnAction = true,
                        action = {
                          viewModel.toggleAutoConnect(scope)
                        }))

    if (viewModel.canBeEdited) {
      // Runs the same EditConnection action id as the row's context action, using the menu's
      // action context.
      add(MenuItem.Action("Edit…", closeOnAction = true, action = { actionContext ->
        performAction(actionContext, WorkspaceActionId.EditConnection.id)
      }))
    }
    // Remove takes its window from the action context, while Disconnect uses the LocalWindowEntity
    // captured when the menu was composed.
    add(MenuItem.Action("Remove…", closeOnAction = true, action = { actionContext ->
      viewModel.remove(scope = scope, windowEntity = actionContext.windowEntity)
    }))

    if (isInternalMode()) {
      add(MenuItem.Separator)
      // isFailed is read once while the menu is built, so the label and the value passed to
      // simulateTestFailure agree and a click flips the state that was shown.
      val isFailed = viewModel.isFailed
      val simulateLabel = if (isFailed) "Clear Test Failure" else "Simulate Test Failure"
      add(MenuItem.Action(simulateLabel, textColor = ThemeKeys.textDisabled, closeOnAction = true,
                          action = {
                            scope.changeAsync {
                              simulateTestFailure(isFailed, viewModel)
                            }
                          }))
    }
  }
  Menu(menuItems, modifier)
}
