/*
 * Holds the connections page state: the screen paths the page can show, a focus requester for the
 * content, the selected supervisor key, and the supervisors able to create a connection.
 */
package fleet.supervisor.impl.welcomescreen.connections

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

import fleet.compose.theme.layout.NavigationStack
import fleet.supervisor.api.SupervisorKey
import fleet.supervisor.impl.ship.ShipHostSupervisorEntity
import fleet.supervisor.impl.ship.canCreateNewConnection
import fleet.supervisor.impl.welcomescreen.host.HostViewModel

sealed interface ConnectionsNavigationPath {
  data object ExistingConnections : ConnectionsNavigationPath
  data object NewConnection : ConnectionsNavigationPath
  /**
   * EditConnection carries the host's view model, so the edit screen receives its host through the
   * path itself.
   */
  data class EditConnection(val hostViewModel: HostViewModel) : ConnectionsNavigationPath
}

class ConnectionsViewModel(val navigationStack: NavigationStack<ConnectionsNavigationPath>) {
  val contentFocusRequester = FocusRequester()

  /**
   * Null until a supervisor is chosen. It is kept in Compose state so readers recompose when it
   * changes.
   */
  var currentSupervisorKey: SupervisorKey? by mutableStateOf(null)

  // Supervisors offering a new-connection form, highest priority first.
  val availableConnectionTypes: List<ShipHostSupervisorEntity>
    get() = ShipHostSupervisorEntity.all().filter { it.canCreateNewConnection }.sortedWith(ConnectionPriorityComparator())
}
