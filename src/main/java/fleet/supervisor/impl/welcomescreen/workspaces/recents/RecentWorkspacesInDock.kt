/*
 * Keeps the Windows jump list in step with the recent workspaces. A worker queries recent
 * workspaces and turns each one into a jump list entry whose protocol URL carries its ship id. On
 * each change, it writes those entries plus a "New Workspace" task through the window manager.
 * Ship ids parsed from the items the update returns are cleared from recent ships. A failed update
 * ends the flow.
 */
package fleet.supervisor.impl.welcomescreen.workspaces.recents

import fleet.api.Os
import fleet.api.isWindows
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipId
import fleet.frontend.workspace.RecentWorkspace
import fleet.frontend.workspace.displayName
import fleet.frontend.workspace.recentWorkspaces
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.map
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.util.logging.KLoggers
import io.ktor.http.parseUrl
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import noria.windowManagement.api.DockMenu
import noria.windowManagement.api.letIfIs
import noria.windowManagement.extensions.WindowsJumpListRecentItem
import noria.windowManagement.extensions.updateDockMenu
import noria.windowManagement.extensions.windowManager
import noria.windowManagement.extensions.windowsJumpListRecentItem
import noria.windowManagement.extensions.windowsJumpListRecentItemArgument
import noria.windowManagement.extensions.windowsJumpListTask

internal object RecentWorkspacesInDock {
  val logger = KLoggers.logger(RecentWorkspacesInDock::class)
}

fun ContributionScope.registerRecentWorkspacesInDockWorker() {
  // Only Windows jump lists are handled, so other systems return before any worker starts.
  if (!Os.local().isWindows) {
    RecentWorkspacesInDock.logger.debug { "We don't support any Dock Menu implementations except Windows Jump Lists yet." }
    return
  }

  // No query match yields an empty list, so the menu still gets the task, and `conflate` writes
  // only the latest list when updates lag.
  worker {
    query { recentWorkspaces() }
      .map { workspaces -> workspaces.map { it.toDockMenuItem() } }
      .matchesFlow()
      .map { matches -> matches.singleOrNull()?.value ?: emptyList() }
      .conflate()
      .takeWhile { recentWorkspaces ->
      val recentShips = RecentShips.fromContext()
      val newWorkspaceTask = windowsJumpListTask("New Workspace", "new_workspace")
      // With two recent workspaces the menu holds three items, with the task last.
      val dockMenuItems = recentWorkspaces + newWorkspaceTask
      windowManager()
        .updateDockMenu(DockMenu(dockMenuItems))
        .fold(
          onSuccess = { recentWorkspaceItems ->
            val removedShipIds = recentWorkspaceItems.mapNotNull { dockMenuItem ->
              dockMenuItem.letIfIs(WindowsJumpListRecentItem) { recentItem ->
                // The ship id is carried in the protocol URL of the jump list entry
                val protocolUrl = parseUrl(recentItem.windowsJumpListRecentItemArgument)
                protocolUrl?.parameters?.get("ship_id")?.let { ShipId(it) }
              }
            }
            
            removedShipIds.forEach { removedShipId ->
              recentShips.update(removedShipId) { null }
            }
          },
          onFailure = {
            RecentWorkspacesInDock.logger.warn { "The current Window Manager version doesn't support Dock Menu commands." }
            return@takeWhile false
          }
        )
      
      // Only the failure branch returns false and stops collection.
      true
    }.collect()
  }
}

private fun RecentWorkspace.toDockMenuItem() = windowsJumpListRecentItem(
  name = displayName,
  path = "fleet://open?ship_id=${shipId.id}",
  title = displayName,
)
