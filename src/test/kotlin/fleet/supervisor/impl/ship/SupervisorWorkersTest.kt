package fleet.supervisor.impl.ship

import fleet.kernel.change
import fleet.kernel.waitFor
import fleet.supervisor.api.HostConnectionStatus
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.shipHostEntity
import kotlin.test.Test
import kotlin.test.assertEquals

class SupervisorWorkersTest {
  @Test
  fun `hosts marked for auto-connect are connected at start`() {
    val supervisor = TestSupervisor()
    dockTest(supervisor, before = {
      supervisor.registerHost("manual", "p")
      val auto = supervisor.registerHost("auto", "p")
      change { auto[ShipHostEntity.autoConnect] = true }
    }) {
      waitFor { supervisor.shipHostEntity("auto")?.connection?.status == HostConnectionStatus.Ready }
      assertEquals(listOf("auto"), supervisor.supervised)
    }
  }
}
