/*
 * Checks the requests that the dock sends to the supervisor ship. The ship shows the welcome
 * screen, forwards some actions to the frontend ship, and ends the dock on closeIfHidden once no
 * window remains. It launches ships on hosts named by SupervisorHostInfo and reopens a remote
 * workspace from a URL under its old ship id. Launch problems and the license agreement stay
 * pending until the dock UI answers.
 */
package fleet.supervisor.impl.ship

import com.jetbrains.rhizomedb.entity
import fleet.dock.api.DockExit
import fleet.dock.api.InProcessShip
import fleet.dock.api.LaunchShipProblem
import fleet.dock.api.OpenSupervisorShip
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.api.SupervisorHostInfo
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.frontend.layout.WindowEntity
import fleet.frontend.workspace.RecentWorkspace
import fleet.kernel.change
import fleet.kernel.waitFor
import fleet.supervisor.api.ShipHostEntity
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import noria.standin.UiDriver
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SupervisorShipTest {
  /**
   * The host id and params are JSON strings, so each gets quotes; with no params the info carries
   * null.
   */
  private fun hostInfo(params: String? = null) = SupervisorHostInfo("test", "test", "\"h\"", params?.let { "\"$it\"" })

  @Test
  fun `the dock's requests launch ships on hosts, show the welcome screen and reach the frontend ship`() {
    val frontendShip = InProcessShip(emptyMap(), ShipState())
    dockTest(frontendShip = frontendShip) { ship ->
      ship.showWelcomeScreen(emptyMap()).await()
      // The second request reuses the window, so only one window exists.
      ship.showWelcomeScreen(emptyMap()).await()
      val window = WindowEntity.all().single()
      // The startup tracing entity for the window records New as the open reason.
      assertEquals(LocalWorkspaceParams.ShipStartReason.New, entity(WelcomeScreenStartupTracingEntity.windowAttr, window)!!.openReason)

      // openFiles with no arguments fails instead of being forwarded.
      assertFailsWith<IllegalStateException> { ship.perform("openFiles", emptyMap()) }
      ship.perform("refresh", emptyMap()).await()
      assertTrue("refresh" in frontendShip.performed.value)
      ship.perform("closeIfHidden", emptyMap()).await()
      // closeIfHidden does not end the dock while a window is open.
      assertFalse(DockExit.fromContext().exitCode.isCompleted)
      change { delete(window) }
      ship.perform("closeIfHidden", emptyMap()).await()
      // Once no window remains, closeIfHidden ends the dock with exit code 0.
      assertEquals(0, DockExit.fromContext().exitCode.await())

      // Host "h" is not registered yet and the request carries no params, so the launch fails.
      assertFailsWith<IllegalStateException> { ship.launchSupervisedShip(hostInfo(), OpenSupervisorShip.Empty, emptyMap()).await() }
      val inFolder = ship.launchSupervisedShip(hostInfo("p"), OpenSupervisorShip.Dir("/work/a"), emptyMap()).await()
      assertEquals(listOf("/work/a"), inFolder.await().state.value.rootPaths)
      // The launch with params "p" registered the host, so the same request without params now
      // succeeds and adds a second ship on that one host.
      ship.launchSupervisedShip(hostInfo(), OpenSupervisorShip.Empty, emptyMap()).await()
      assertEquals(1, ShipHostEntity.all().size)
      assertEquals(2, LaunchedShipEntity.all().size)
    }
  }

  @Test
  fun `a jump list entry's URL reopens its remote workspace on its host under the same ship id`() {
    val supervisor = TestSupervisor()
    dockTest(supervisor) { ship ->
      val shipId = ship.launchSupervisedShip(hostInfo("p"), OpenSupervisorShip.Dir("/work/a"), emptyMap()).await().shipId
      // Waits until the recent workspace for this ship has a remote status before the connection
      // is cut.
      waitFor { entity(RecentWorkspace.shipIdAttr, shipId)?.remoteStatus != null }
      change { delete(ShipHostEntity.all().single().connection!!) }
      val ships = ShipScope.fromContext().ships
      // Deleting the connection stops the ship; this waits until the ship leaves the ship scope.
      ships.first { shipId !in it }

      ship.handleUri("open", "", mapOf("ship_id" to "unknown")).await()
      // An unknown ship id opens nothing, so the host is not supervised again.
      assertEquals(listOf("h"), supervisor.supervised)
      ship.handleUri("open", "", mapOf("ship_id" to shipId.id)).await()
      // The known ship id connects the host again, which supervises it a second time.
      assertEquals(listOf("h", "h"), supervisor.supervised)
      assertEquals(shipId, LaunchedShipEntity.all().single().shipHandle.await().shipId)
      // The reopened ship has the old ship id and the old root path.
      assertEquals(listOf("/work/a"), ships.value.getValue(shipId).handle.await().state.value.rootPaths)
    }
  }

  @Test
  fun `launch problems and the license agreement wait for the dock UI's answer`() = dockTest { ship ->
    val answers = listOf(ship.handleLaunchShipProblem(LaunchShipProblem.Unverified, ShipId("s"), ShipDescriptor("1"), emptyMap()),
                         ship.showLicenseAgreement())
    while (UiDriver.windows().size < 2) delay(10)
    // Neither request completes while both windows are open.
    assertFalse(answers.any { it.isCompleted })
    UiDriver.windows().forEach { UiDriver.close(it) }
    // Closing a window answers false, both for the problem and for the agreement.
    assertEquals(listOf<Any>(false, false), answers.awaitAll())
  }
}
