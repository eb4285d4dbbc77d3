/*
 * Reconnects a window to a join session by choosing one of three paths. In internal mode, with a
 * local-type ship already present for the workspace, it launches a new lobby ship tagged with a
 * random user id. Otherwise it focuses an existing frontend for the workspace, or launches a lobby
 * ship from the descriptor the lobby returns. Failures are handled the same way as a first
 * connect, and onConnect receives null or the error message from finally.
 */
package fleet.supervisor.impl.welcomescreen.joinsession

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.parseJoinReference
import fleet.dock.api.ShipScope
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.awaitFrontend
import fleet.dock.connectors.empty
import fleet.dock.connectors.findShips
import fleet.dock.connectors.focus
import fleet.dock.connectors.isLocalShipType
import fleet.dock.connectors.launchShip
import fleet.dock.connectors.shipDescriptorFromLobby
import fleet.dock.connectors.withWindowIdToReuse
import fleet.frontend.isInternalMode
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.tryMarkWindowReused
import fleet.kernel.change
import fleet.net.requireHttpClient
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.reconnectToJoinSession(
  window: WindowEntity,
  credentials: String,
  onConnect: (String?) -> Unit,
) {
  var joinError: String? = null
  val shipScope = ShipScope.fromContext()
  try {
    val windowId = window.id
    val windowIdToReuse = windowId?.let {
      // The window is marked for reuse before parsing, so a later failure on any path leaves a
      // mark that the catch block clears.
      tryMarkWindowReused(it.toLong())
    }
    val (workspaceId, sessionCode, lobbyId) = parseJoinReference(credentials) ?: run {
      error("Invalid join url `${credentials}`")
    }
    // The frontend is awaited before branching, so this wait happens even on the internal-mode
    // path, which ignores it.
    val localFrontend = awaitFrontend(shipScope, workspaceId.uid)
    val httpClient = requireHttpClient()

    // The internal-mode check comes first, so in that mode a local ship forces a new launch even
    // when a frontend exists.
    if (isInternalMode() && findShips(shipScope, workspaceId.uid).values.any { isLocalShipType(it.shipType) }) {
      val descriptor = shipDescriptorFromLobby(httpClient, sessionCode, lobbyId)
      // A missing lobby session throws IllegalStateException with this message, which becomes
      // joinError.
      checkNotNull(descriptor) { "lobby session not found for workspace with id `${sessionCode.value}`" }
      launchShip(
        shipScope, descriptor, ConnectToRemoteWorkspace.type,
        ConnectToRemoteWorkspace.serializer(),
        ConnectToRemoteWorkspace.Lobby(name = lobbyId, session = sessionCode.value, id = workspaceId.uid.id, writeAccess = false, tags = mapOf("userId" to UID.random().id)),
        TransientShipParameters.empty().withWindowIdToReuse(windowIdToReuse)
      ).await()
    }
    else if (localFrontend != null) {
      // Focusing reuses the running frontend, so no new ship is launched on this path.
      localFrontend.focus()
    }
    else {
      val descriptor = shipDescriptorFromLobby(httpClient, sessionCode, lobbyId)
      checkNotNull(descriptor) { "lobby session not found for workspace with id `${sessionCode.value}`" }
      launchShip(
        shipScope, descriptor, ConnectToRemoteWorkspace.type,
        ConnectToRemoteWorkspace.serializer(),
        ConnectToRemoteWorkspace.Lobby(name = lobbyId, session = sessionCode.value, id = workspaceId.uid.id, writeAccess = false),
        TransientShipParameters.empty().withWindowIdToReuse(windowIdToReuse)
      ).await()
    }
  }
  catch (e: Throwable) {
    // Cancellation is rethrown before joinError is set, leaving onConnect to receive null.
    ensureActive()
    JoinSessionEmptyStateItem.logger.warn(e)
    // The finally block passes this same value to onConnect.
    joinError = e.message ?: "Exception"
    change {
      JoinSessionRetryErrorChange(window)
    }
  }
  finally {
    onConnect(joinError)
  }
}

/**
 * Retry failures reset the window in exactly the same way as a first-connect failure.
 */
internal fun ChangeScope.JoinSessionRetryErrorChange(window: WindowEntity) = JoinSessionConnectErrorChange(window)
