/*
 * Checks launching ships through a host connection of the test supervisor. A launch comes either
 * with a directory, which TestShips turns into ship params by trimming trailing slashes, or with
 * ship params directly. Params equal to those of a recent or running ship give back that ship's
 * id, and a failed launch releases the window it was meant to reuse. A launched ship's supervisor
 * state follows the status the supervisor reports.
 */
package fleet.supervisor.impl.ship

import fleet.dock.api.InProcessShip
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipId
import fleet.dock.api.ShipState
import fleet.dock.connectors.ShipAvailability
import fleet.dock.connectors.SupervisedShipParams
import fleet.dock.connectors.SupervisedShipState
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.newWindow
import fleet.kernel.change
import fleet.kernel.rete.Rete
import fleet.kernel.waitFor
import fleet.supervisor.api.HostConnectionStatus
import fleet.supervisor.api.SuperviseHostScope
import fleet.util.openmap.SerializedValue
import fleet.util.serialization.defaultJson
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.serializer
import kotlin.coroutines.coroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class LaunchShipTest {
  /**
   * Encodes the supervisor state that a recent ship keeps: supervisor "test", host id "h" and the
   * given ship params, each value serialized as a String.
   */
  private fun supervisedState(shipParams: String) = defaultJson.encodeToString(
    SupervisedShipState.serializer(),
    SupervisedShipState(SupervisedShipParams("test", "test", SerializedValue.fromDeserializedValue("h", String.serializer()),
                                             SerializedValue.fromDeserializedValue(shipParams, String.serializer())), "", "", true, ShipAvailability.Ready))

  @Test
  fun `a folder opens as its recent ship, whose state follows the host's status`() {
    val supervisor = TestSupervisor()
    val scope = CompletableDeferred<SuperviseHostScope>()
    supervisor.onSupervise = { _, hostShips -> scope.complete(this); hostShips(this, TestShips()) }
    dockTest(supervisor) {
      val host = supervisor.registerHost("h", "p")
      RecentShips.fromContext().add(ShipId("recent"), RecentShipInfo(ShipState(rootPaths = listOf("/work/b"),
                                                                               supervisorState = supervisedState("/work/b"))))
      val connection = host.connect(supervisorEntityForKey(supervisor.key)!!, coroutineContext[Rete]!!)
      // "/work/b/" becomes "/work/b" through canonicalPath and shipParams, which equals the recent
      // ship's params, so the launch reuses ShipId("recent").
      val handle = connection.launchShip(this, null, directory = "/work/b/")
      assertEquals(ShipId("recent"), handle.shipId)
      assertEquals(listOf("/work/b"), handle.await().state.value.rootPaths)

      // A status the supervisor reports after the launch must reach the launched ship's state.
      scope.await().reportStatus(HostConnectionStatus.Connecting("network lost"))
      val launched = LaunchedShipEntity.all().single()
      // first suspends until the flow emits a state with the new availability, so the test ends
      // only once the status has arrived; each state is a JSON string and is decoded on every
      // check.
      launched.supervisorStateFlow.first {
        defaultJson.decodeFromString(SupervisedShipState.serializer(), it).availability == ShipAvailability.Connecting("network lost")
      }
    }
  }

  @Test
  fun `launching with equal params again focuses the running ship`() {
    val supervisor = TestSupervisor()
    dockTest(supervisor) {
      val connection = supervisor.registerHost("h", "p").connect(supervisorEntityForKey(supervisor.key)!!, coroutineContext[Rete]!!)
      val first = connection.launchShip(this, null, shipParams = "/work/a")
      // The directory "/work/a/" gives the same params, "/work/a", as the first launch.
      val again = connection.launchShip(this, null, directory = "/work/a/")
      assertEquals(first.shipId, again.shipId)
      assertEquals(1, LaunchedShipEntity.all().size)
      // Launching the running ship again asks it to focus; InProcessShip records each action it is
      // asked to perform in performed.
      assertTrue("focus" in (first.await() as InProcessShip).performed.value)
    }
  }

  @Test
  fun `a window waiting for reuse is released when the launch fails`() {
    val supervisor = TestSupervisor()
    dockTest(supervisor) {
      val connection = supervisor.registerHost("h", "p").connect(supervisorEntityForKey(supervisor.key)!!, coroutineContext[Rete]!!)
      // The window is marked by hand as waiting for reuse, as a caller that hands its id to
      // launchShip would do.
      val window = change { newWindow().also { it[WindowEntity.expectingToBeReusedAttr] = true } }
      // TestShips' check turns the "fail" params into an IllegalStateException, which reaches this
      // call.
      assertFailsWith<IllegalStateException> { connection.launchShip(this, window.id, shipParams = "fail") }
      // The release is awaited rather than checked at once.
      waitFor { !window.expectingToBeReused }
    }
  }
}
