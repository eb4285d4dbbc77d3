/*
 * Opens a direct connection to a remote workspace through withShip and runs body with the
 * resulting ShipHandle. The optional window id is handed over as the window to reuse. Once
 * withShip returns or throws, every window with that id has its expectingToBeReused flag set back
 * to false. The local releaseWindows helper does that reset in one change transaction.
 */
package fleet.supervisor.api.util

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists

import fleet.api.WorkspaceId
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.empty
import fleet.dock.connectors.withShip
import fleet.dock.connectors.withWindowIdToReuse
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.tryMarkWindowReused
import fleet.kernel.change

import kotlinx.coroutines.CoroutineScope

suspend fun directConnectToWorkspace(host: String,
                                     port: Int,
                                     secret: String,
                                     shipId: ShipId,
                                     shipDescriptor: ShipDescriptor,
                                     windowId: Long?,
                                     workspaceId: WorkspaceId,
                                     isAdHoc: Boolean,
                                     body: suspend CoroutineScope.(workspace: ShipHandle) -> Unit) {
  // Clears the reuse mark on all existing windows with the given id.
  suspend fun releaseWindows(id: Long) {
    // The entities are looked up before the transaction, so exists() inside it skips any window
    // removed in between.
    val windows = entities(WindowEntity.idAttr, id)
    change {
      windows.forEach { window ->
        if (window.exists()) {
          set(window, WindowEntity.expectingToBeReusedAttr, false)
        }
      }
    }
  }

  val shipScope = ShipScope.fromContext()
  val workspaceIdString = workspaceId.uid.id
  try {
    // A window id is passed for reuse only if tryMarkWindowReused returns one, or if no
    // WindowEntity has that id yet; otherwise null is passed.
    withShip(shipScope = shipScope,
             shipDescriptor = shipDescriptor,
             connector = ConnectToRemoteWorkspace.type,
             serializer = ConnectToRemoteWorkspace.serializer(),
             params = ConnectToRemoteWorkspace.Direct(host = host,
                                                      port = port,
                                                      secret = secret,
                                                      workspaceId = workspaceIdString,
                                                      requiresWorkspaceAvailability = isAdHoc),
             transientShipParameters = TransientShipParameters.empty().withWindowIdToReuse(windowId?.let { id ->
               tryMarkWindowReused(id) ?: id.takeIf { entities(WindowEntity.idAttr, id).isEmpty() }
             }),
             preferredShipId = shipId) { _, _, ship ->
      body(ship)
    }
  } catch (e: Throwable) {
    // Any failure, cancellation included, clears the reuse marks before it is rethrown, so windows
    // are not left flagged as expecting reuse.
    windowId?.let { releaseWindows(it) }
    throw e
  }
  // On normal completion, after body has finished, the marks are cleared as well.
  windowId?.let { releaseWindows(it) }
}
