/*
 * Checks connecting to remote workspaces by host and port. A host of the launcher supervisor runs
 * a shell command whose output carries a connection line, and the launched ship must record a
 * direct connector with those details. directConnectToWorkspace must mark the window for reuse
 * only while its body runs, whether the body returns or throws.
 */
package fleet.supervisor.api.util

import fleet.api.WorkspaceId
import fleet.dock.api.OpenSupervisorShip
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.SupervisorHostInfo
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.newWindow
import fleet.kernel.change
import fleet.supervisor.example.LauncherHost
import fleet.supervisor.impl.ship.dockTest
import fleet.util.serialization.defaultJson
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ConnectTest {
  @Test
  fun `a launcher host's ship connects directly to what the launcher printed`() = dockTest { ship ->
    val command = """printf '%s\n' '###{"type":"connection","host":"localhost","port":5000,"secret":"s"}'; sleep 30"""
    val host = defaultJson.encodeToString(LauncherHost.serializer(), LauncherHost("box", command))
    // The host id is passed as the JSON string "box" and the host params as the encoded
    // LauncherHost.
    val handle = ship.launchSupervisedShip(SupervisorHostInfo("launcher", "launcher", "\"box\"", host), OpenSupervisorShip.Empty, emptyMap()).await()
    val meta = handle.await().meta
    assertEquals(ConnectToRemoteWorkspace.type, meta["connector"])
    // The connector params hold the printed host, port and secret, plus the launched ship's own
    // id.
    assertEquals(ConnectToRemoteWorkspace.Direct("localhost", 5000, "s", handle.shipId.id),
                 defaultJson.decodeFromString(ConnectToRemoteWorkspace.serializer(), meta["params"] as String))
  }

  @Test
  fun `the window to reuse is released after the connection, also when it fails`() = dockTest {
    val window = change { newWindow() }
    suspend fun connect(body: suspend () -> Unit) =
      directConnectToWorkspace("localhost", 5000, "s", ShipId("direct"), ShipScope.fromContext().defaultShipDescriptor, window.id,
                               WorkspaceId.fromString("direct"), isAdHoc = false) { body() }
    connect { assertTrue(window.expectingToBeReused) }
    assertFalse(window.expectingToBeReused)
    // error() throws IllegalStateException, which reaches the caller; the window is released all
    // the same.
    assertFailsWith<IllegalStateException> { connect { error("the ship failed") } }
    assertFalse(window.expectingToBeReused)
  }
}
