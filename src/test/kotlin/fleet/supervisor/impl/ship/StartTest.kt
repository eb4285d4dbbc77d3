/*
 * Checks the dock's start-up: the supervisor ship is a SupervisorShipImpl, the fleet.supervisor
 * plug-in is loaded, the dock UI is ready, one supervisor scope exists and the background workers
 * run.
 */
package fleet.supervisor.impl.ship

import com.jetbrains.rhizomedb.entity
import fleet.bundles.PluginName
import fleet.kernel.plugins.LoadedPluginEntity
import fleet.kernel.rete.Rete
import fleet.kernel.waitFor
import fleet.supervisor.impl.dockui.DockUi
import kotlin.coroutines.coroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull

class StartTest {
  @Test
  fun `the dock loads the plug-in and starts the supervisor ship with its dock UI and workers`() {
    // onSupervise does nothing, so supervise returns at once and every connection of this
    // supervisor ends right after it starts.
    val supervisor = TestSupervisor().apply { onSupervise = { _, _ -> } }
    dockTest(supervisor) { ship ->
      assertIs<SupervisorShipImpl>(ship)
      assertNotNull(entity(LoadedPluginEntity.pluginNameAttr, PluginName("fleet.supervisor")))
      assertIs<DockUi>(ship.dockUiDeferred.await())
      assertEquals(1, SupervisorScopeEntity.all().size)
      // The dead-connection worker runs: a supervision that ends leaves no connection behind.
      val host = supervisor.registerHost("h", "p")
      host.connect(supervisorEntityForKey(supervisor.key)!!, coroutineContext[Rete]!!)
      // A worker removes the ended connection from the host.
      waitFor { host.connection == null }
    }
  }
}
