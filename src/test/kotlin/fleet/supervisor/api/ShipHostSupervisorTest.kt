/*
 * Checks what a supervisor contributes to the UI and how its hosts are keyed. One test loads a
 * plug-in whose view sets only the short display name, then compares that renderer's defaults with
 * the launcher's renderer and with the background test supervisor, which has no renderer. The
 * other test registers hosts on the test supervisor and looks them up by id.
 */
package fleet.supervisor.api

import fleet.bundles.PluginName
import fleet.frontend.icons.IconKeys
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.loadPlugin
import fleet.supervisor.example.LauncherSupervisor
import fleet.supervisor.impl.ship.TestSupervisor
import fleet.supervisor.impl.ship.dockTest
import fleet.supervisor.impl.ship.registerHost
import fleet.supervisor.impl.ship.supervisorEntityForKey
import kotlinx.serialization.builtins.serializer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ShipHostSupervisorTest {
  @Test
  fun `a supervisor's view takes defaults and either display name fills the other`() = dockTest {
    val viewed = TestSupervisor("viewed")
    loadPlugin(PluginName("viewed"), object : Plugin {
      override fun ContributionScope.load() {
        // Only the short name is given here, and the host display name is expected to be filled
        // from it, so "h" and "p" give "h on p".
        shipHostSupervisor(viewed) { hostRenderer { shortDisplayName { hostId, params -> "$hostId on $params" } } }
      }
    })
    val renderer = supervisorEntityForKey(viewed.key)!!.renderer!!
    // With no name, icon or priority set, the name falls back to the supervisor key, the icon to
    // the terminal icon and the priority to Min.
    assertEquals(Triple("viewed", IconKeys.terminal, ShipHostSupervisorPriority.Min), Triple(renderer.name, renderer.icon, renderer.priority))
    assertEquals("h on p", renderer.hostDisplayNameRenderer("h", "p"))
    assertEquals("Launcher", supervisorEntityForKey(LauncherSupervisor.key)!!.renderer!!.name)
    // The supervisor that dockTest loads through backgroundShipHostSupervisor gets no renderer at
    // all.
    assertNull(supervisorEntityForKey(SupervisorKey("test"))!!.renderer)
  }

  @Test
  fun `a host id is registered once per supervisor`() {
    val supervisor = TestSupervisor()
    dockTest(supervisor) {
      val host = supervisor.registerHost("a", "first")
      // A second registration with the same id returns the existing entity and keeps its first
      // params, so "second" is dropped.
      assertEquals(host, supervisor.registerHost("a", "second"))
      assertEquals("first", host.hostParams.get(String.serializer()))
      assertEquals(host, supervisor.shipHostEntity("a"))
      assertNull(supervisor.shipHostEntity("b"))
    }
  }
}
