/*
 * Parses join credentials and launches a read-only ship that connects to the remote workspace's
 * lobby, reusing the given window where possible, then waits for the launch to finish. Any failure
 * is logged, turned into an error message, and the window's expecting-to-be-reused flag is cleared
 * in a change transaction. The finally block hands onConnect null on success or the message on
 * failure.
 */
package fleet.supervisor.impl.welcomescreen.joinsession

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.common.parseJoinReference
import fleet.dock.api.ShipScope
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.empty
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.connectors.launchShip
import fleet.dock.connectors.withWindowIdToReuse
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.tryMarkWindowReused
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.connectToJoinSession(
  connectCredentials: CharSequence,
  window: WindowEntity,
  onConnect: (String?) -> Unit,
) {
  var joinError: String? = null
  // Trimming drops surrounding whitespace, such as a trailing newline from pasted text, before
  // parsing.
  val credentials = connectCredentials.toString().trim()
  val shipScope = ShipScope.fromContext()
  try {
    // A null parse result throws IllegalStateException, which the catch turns into the joinError
    // "Invalid join url `...`".
    val (workspaceId, sessionCode, lobbyId) = parseJoinReference(credentials) ?: run {
      error("Invalid join url `${credentials}`")
    }
    // When the window has an id, the result of tryMarkWindowReused for it is the window to reuse;
    // with no id, null is passed.
    launchShip(
      shipScope,
      getDefaultShipDescriptor(coroutineContext),
      ConnectToRemoteWorkspace.type,
      ConnectToRemoteWorkspace.serializer(),
      ConnectToRemoteWorkspace.Lobby(
        name = lobbyId,
        session = sessionCode.value,
        id = workspaceId.uid.id,
        writeAccess = false,
        tags = mapOf("debugLocalPlugins" to "true")),
      TransientShipParameters.empty().withWindowIdToReuse(window.id?.let { tryMarkWindowReused(it.toLong()) })
    ).await()
  }
  catch (e: Throwable) {
    // Cancellation is rethrown here before joinError is set, so a cancelled connect calls
    // onConnect with null and skips the change below.
    coroutineContext.ensureActive()
    JoinSessionEmptyStateItem.logger.warn(e)
    // A message-less throwable still yields a non-null error, so onConnect can tell failure from
    // success.
    joinError = e.message ?: "Exception"
    change {
      JoinSessionConnectErrorChange(window)
    }
  }
  finally {
    onConnect(joinError)
  }
}

// The window is no longer waiting for the ship that failed to start, as api/util/Connect.kt does.
internal fun ChangeScope.JoinSessionConnectErrorChange(window: WindowEntity) {
  // The window may have been deleted while the launch ran, so the attribute is only written if it
  // still exists.
  if (window.exists()) {
    set(window, WindowEntity.expectingToBeReusedAttr, false)
  }
}
