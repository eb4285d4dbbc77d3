/*
 * Wraps one ShipHostEntity for the welcome screen's host pane. Its getters derive everything from
 * the database on each read: the supervisor found by the host's key, the connection status and
 * failure, the display name, recent workspaces and a remote file system. Its commands start sagas
 * or async changes on a given PluginScope to connect, disconnect, remove or toggle auto-connect.
 * Other commands push screens onto an optional navigation stack. Popup menu visibility is a single
 * Compose state holding the workspace whose menu is open.
 */
package fleet.supervisor.impl.welcomescreen.host

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

import fleet.api.topology.HostId
import fleet.common.topology.Filesystem
import fleet.compose.theme.layout.NavigationStack
import fleet.frontend.layout.WindowEntity
import fleet.frontend.workspace.RecentWorkspace
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.Rete
import fleet.kernel.saga
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.components.HostStatus
import fleet.supervisor.api.components.WorkspaceRenameViewModel
import fleet.supervisor.api.components.WorkspaceSearchViewModel
import fleet.supervisor.api.components.canBeConnected
import fleet.supervisor.api.components.hostStatus
import fleet.supervisor.impl.ship.SupervisorScopeEntity
import fleet.supervisor.impl.ship.canEditConnection
import fleet.supervisor.impl.ship.connect
import fleet.supervisor.impl.ship.failure
import fleet.supervisor.impl.ship.hasDescription
import fleet.supervisor.impl.ship.hostDisplayName
import fleet.supervisor.impl.ship.launchShip
import fleet.supervisor.impl.ship.supervisorEntityForKey
import fleet.supervisor.impl.welcomescreen.workspaces.recents.openRemoteWorkspace

import noria.NoriaContext
import noria.StateCell
import noria.state

class HostViewModel(
  val host: ShipHostEntity,
  val searchViewModel: WorkspaceSearchViewModel = WorkspaceSearchViewModel(),
  val renameViewModel: WorkspaceRenameViewModel = WorkspaceRenameViewModel(),
  private val navigationStack: NavigationStack<HostNavigationPath>? = null,
) {
  val contentFocusRequester = FocusRequester()

  /**
   * At most one workspace menu is open at a time, and opening another replaces it.
   */
  private var currentPopupVisibleItem: RecentWorkspace? by mutableStateOf(null)

  /**
   * Null when no supervisor is registered under the host's key. Commands and flags that depend on
   * it then do nothing or report false.
   */
  val supervisor get() = supervisorEntityForKey(host.supervisorKey)

  val hostStatus: HostStatus get() = host.hostStatus

  val isConnected get() = hostStatus == HostStatus.Connected

  val isFailed get() = hostStatus == HostStatus.Failed

  val failure get() = host.failure

  /**
   * False both when there is no failure and when the failure has no description.
   */
  val hasFailureDescription get() = failure?.hasDescription == true

  val canBeConnected get() = host.canBeConnected

  val canBeEdited get() = supervisor?.canEditConnection == true

  /**
   * Falls back to an empty string when the supervisor is missing.
   */
  val displayName: String get() = supervisor?.let { hostDisplayName(it, host.hostId, host) } ?: ""

  val title get() = displayName

  // Recent workspaces whose ship ran on this host, as WorkspacesViewModel lists them.
  val workspaces: List<RecentWorkspace>
    get() = RecentWorkspace.all().filter { workspace ->
      workspace.remoteStatus?.supervisedShipParams?.let { it.supervisorKey == host.supervisorKey.key && it.hostId == host.hostId } == true
    }.filterNot { it.isEmpty() }.sorted()

  /**
   * Reruns the full filter and sort behind workspaces on every read.
   */
  val hasWorkspaces get() = workspaces.isNotEmpty()

  // The host's file system, while it is connected and its supervisor opens directories there.
  val remoteFilesystem: Filesystem?
    get() = if (isConnected && supervisor?.supervisor?.canOpenDirectories == true) Filesystem(HostId(host.hostId.toString())) else null

  /**
   * Bridges to a Noria StateCell. Reading it tells whether this workspace's menu is open. Writing
   * true opens the menu and takes focus; writing false closes whichever menu is open, even another
   * workspace's.
   */
  fun isMenuVisible(workspace: RecentWorkspace, noriaContext: NoriaContext): StateCell<Boolean> {
    return with(noriaContext) {
      state({ isMenuVisible(workspace) }) { isVisible ->
        if (isVisible) setMenuVisible(workspace)
        else currentPopupVisibleItem = null
      }
    }
  }

  /**
   * Compares by equality, so the menu follows a RecentWorkspace equal to the one stored.
   */
  fun isMenuVisible(workspace: RecentWorkspace): Boolean = currentPopupVisibleItem == workspace

  private fun setMenuVisible(workspace: RecentWorkspace) {
    contentFocusRequester.requestFocus()
    currentPopupVisibleItem = workspace
  }

  fun connect(scope: PluginScope) {
    val supervisor = supervisor ?: return
    // connect receives the Rete taken from the saga's coroutine context, and the !! throws if none
    // is present there.
    scope.saga(supervisor) { host.connect(supervisor, coroutineContext[Rete]!!) }
  }

  /**
   * Same as connect; a host that is already connected is not first disconnected.
   */
  fun reconnect(scope: PluginScope) = connect(scope)

  // Deleting the connection cancels its supervision.
  fun disconnect(scope: PluginScope, windowEntity: WindowEntity) {
    // Does nothing when the host has no connection entity.
    scope.changeAsync { host.connection?.let(::delete) }
  }

  fun remove(scope: PluginScope, windowEntity: WindowEntity) {
    // Deletes the host entity itself. The worker in Host.kt then removes the host's welcome item
    // when the entity is disposed.
    scope.changeAsync { delete(host) }
  }

  fun toggleAutoConnect(scope: PluginScope) {
    // Reads and flips autoConnect within the same change.
    scope.changeAsync { host[ShipHostEntity.autoConnect] = !host.autoConnect }
  }

  fun edit() {
    // Without a navigation stack, edit does nothing.
    navigationStack?.push(HostNavigationPath.EditConnection)
  }

  fun editConnection() = edit()

  fun onCloneFromGitClick() {
    // Skips the push when CloneFromGit is already the current screen, so tapping twice does not
    // stack it twice.
    if (navigationStack != null && navigationStack.current != HostNavigationPath.CloneFromGit) {
      navigationStack.push(HostNavigationPath.CloneFromGit)
    }
  }

  // Reopens the workspace on this host, in the supervisor ship's scope where host connections run.
  fun openWorkspace(workspace: RecentWorkspace) {
    // Returns early for workspaces that are not remote; local ones are not opened here.
    val params = workspace.remoteStatus?.supervisedShipParams ?: return
    // Runs in the supervisor scope rather than the caller's, with a null window id, so no window
    // is passed for reuse.
    SupervisorScopeEntity.single().handleScope.handle<Unit> { openRemoteWorkspace(host, params, workspace.shipId, null) }
  }

  fun newWorkspace(pluginScope: PluginScope, windowEntity: WindowEntity) {
    // Does nothing when the host has no connection; it does not connect first, unlike
    // openRemoteWorkspace.
    pluginScope.saga { host.connection?.launchShip(this, windowEntity.id) }
  }
}

// An external request may ask to connect the host or to open a new workspace on it, as {"action": "connect"}.
suspend fun handleExternalParams(externalParams: Map<String, String>, viewModel: HostViewModel, pluginScope: PluginScope, windowEntity: WindowEntity) {
  // Missing or unknown action values are ignored.
  when (externalParams["action"]) {
    "connect" -> viewModel.connect(pluginScope)
    "newWorkspace" -> viewModel.newWorkspace(pluginScope, windowEntity)
  }
}
