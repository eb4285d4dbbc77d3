/*
 * Checks the supervisor's background workers. Hosts marked autoConnect are connected when the dock
 * starts. A supervisor with disconnectAfterLastShip ends a host's connection once the last ship on
 * that host ends. Hosts that still have ships, and supervisors without the flag, stay connected.
 */
package fleet.supervisor.impl.ship

import fleet.bundles.PluginName
import fleet.dock.api.OpenSupervisorShip
import fleet.dock.api.SupervisorHostInfo
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.waitFor
import fleet.supervisor.api.HostConnectionStatus
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.backgroundShipHostSupervisor
import fleet.supervisor.api.shipHostEntity
import kotlin.test.Test
import kotlin.test.assertEquals

class SupervisorWorkersTest {
  @Test
  fun `hosts marked for auto-connect are connected at start`() {
    val supervisor = TestSupervisor()
    // before runs after the store is reset and before the dock starts, so both hosts exist at
    // start-up.
    dockTest(supervisor, before = {
      supervisor.registerHost("manual", "p")
      val auto = supervisor.registerHost("auto", "p")
      change { auto[ShipHostEntity.autoConnect] = true }
    }) {
      waitFor { supervisor.shipHostEntity("auto")?.connection?.status == HostConnectionStatus.Ready }
      // Only the auto host was supervised; the manual host was never connected.
      assertEquals(listOf("auto"), supervisor.supervised)
    }
  }

  @Test
  fun `a connection of a supervisor that disconnects after the last ship ends once its last ship ends`() {
    val idle = TestSupervisor(disconnectAfterLastShip = true)
    val staying = TestSupervisor("staying")
    dockTest(idle) { ship ->
      loadPlugin(PluginName("staying"), object : Plugin {
        // This second supervisor leaves disconnectAfterLastShip at its default of false.
        override fun ContributionScope.load() = backgroundShipHostSupervisor(staying)
      })
      // Each launch names the supervisor by its key and passes the host id and the params "p" as
      // JSON strings.
      suspend fun launch(supervisor: TestSupervisor, hostId: String, folder: String) = ship.launchSupervisedShip(
        SupervisorHostInfo(supervisor.key.key, supervisor.key.key, "\"$hostId\"", "\"p\""), OpenSupervisorShip.Dir(folder), emptyMap()).await()
      // Hosts a and b belong to idle, with two ships on a, and host c belongs to staying.
      val ships = listOf(launch(idle, "a", "/a1"), launch(idle, "a", "/a2"), launch(staying, "c", "/c"), launch(idle, "b", "/b"))
      // the ships that must not end a connection close first, so that a wrong shutdown would come before b's
      for (i in listOf(0, 2, 3)) ships[i].await().perform("close")
      waitFor { idle.shipHostEntity("b")?.connection == null }
      // Only the ship in /a2 is left.
      assertEquals(1, LaunchedShipEntity.all().size)
      // Host a keeps its connection because its /a2 ship still runs.
      assertEquals(HostConnectionStatus.Ready, idle.shipHostEntity("a")?.connection?.status)
      // Host c lost its only ship, but its supervisor keeps connections after the last ship ends.
      assertEquals(HostConnectionStatus.Ready, staying.shipHostEntity("c")?.connection?.status)
    }
  }
}
