/*
 * Contributes to the kernel the welcome screen and its empty-state items for workspaces,
 * connections, hosts and joining a session. It also adds a worker that registers recent workspaces
 * and a named worker for remote file-system endpoints.
 */
package fleet.supervisor

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.worker
import fleet.net.requireHttpClient
import fleet.supervisor.impl.ship.remoteFsdWorker
import fleet.supervisor.impl.welcomescreen.connections.connectionsEmptyStateItem
import fleet.supervisor.impl.welcomescreen.host.hostEmptyStateItem
import fleet.supervisor.impl.welcomescreen.joinsession.joinSessionEmptyStateItem
import fleet.supervisor.impl.welcomescreen.welcomeScreen
import fleet.supervisor.impl.welcomescreen.workspaces.recents.registerRecentWorkspacesInDockWorker
import fleet.supervisor.impl.welcomescreen.workspaces.workspacesEmptyStateItem

// What the host's kernel loads of this module; the supervisor ship itself starts through withSupervisorShip.
class SupervisorPlugin : Plugin {
  override fun ContributionScope.load() {
    welcomeScreen()
    workspacesEmptyStateItem()
    registerRecentWorkspacesInDockWorker()
    connectionsEmptyStateItem()
    hostEmptyStateItem()
    joinSessionEmptyStateItem()
    // The worker takes the HTTP client from the kernel's context, which withDock fills with an
    // HttpClientApi.
    worker("remoteFsdWorker") { remoteFsdWorker(requireHttpClient()) }
  }
}
