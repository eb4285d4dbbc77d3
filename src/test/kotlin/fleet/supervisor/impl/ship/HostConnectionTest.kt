/*
 * Checks a host connection's life cycle against the scope that TestSupervisor's supervise
 * receives. The tests keep that scope to report statuses and failures from the supervisor's side,
 * then watch the connection and host entities react. A reported status shows up on the connection,
 * and a failure is recorded on the host and ends the connection. A new connect clears the failure,
 * and deleting the connection cancels the supervision.
 */
package fleet.supervisor.impl.ship

import fleet.kernel.change
import fleet.kernel.rete.Rete
import fleet.kernel.waitFor
import fleet.supervisor.api.HostConnectionStatus
import fleet.supervisor.api.SuperviseHostScope
import fleet.supervisor.api.components.HostStatus
import fleet.supervisor.api.components.hostStatus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.job
import kotlin.coroutines.coroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class HostConnectionTest {
  @Test
  fun `a connected host is supervised until it fails, and connecting again clears the failure`() {
    val supervisor = TestSupervisor()
    // This is a var because the second connect needs a fresh deferred; the onSupervise lambda
    // reads the variable, so it completes whichever deferred is current.
    var scope = CompletableDeferred<SuperviseHostScope>()
    supervisor.onSupervise = { _, hostShips ->
      scope.complete(this)
      hostShips(this, TestShips())
    }
    dockTest(supervisor) {
      val supervisorEntity = supervisorEntityForKey(supervisor.key)!!
      val host = supervisor.registerHost("h", "p")
      val connection = host.connect(supervisorEntity, coroutineContext[Rete]!!)
      waitFor { connection.status == HostConnectionStatus.Ready }
      scope.await().reportStatus(HostConnectionStatus.Connecting("network lost"))
      // The status is checked right after reportStatus with no waitFor, so the report has reached
      // the connection by the time reportStatus returns.
      assertEquals(HostConnectionStatus.Connecting("network lost"), connection.status)

      scope.await().fail("down", "the launcher exited")
      assertEquals("down" to "the launcher exited", host.failure!!.let { it.reason to it.description })
      // The failure is set at once, while the removal of the connection has to be awaited.
      waitFor { host.connection == null }

      scope = CompletableDeferred()
      val again = host.connect(supervisorEntity, coroutineContext[Rete]!!)
      // Connecting again clears the recorded failure before connect returns.
      assertNull(host.failure)
      waitFor { again.status == HostConnectionStatus.Ready }
      change { delete(again) }
      // Deleting the connection entity cancels the supervise scope; joining its job shows that the
      // supervision ended.
      scope.await().coroutineContext.job.join()
      // supervise runs once per connect, so the host id is recorded twice.
      assertEquals(listOf("h", "h"), supervisor.supervised)
    }
  }

  @Test
  fun `a host becomes Ready only from a Connecting status without reason`() {
    val supervisor = TestSupervisor()
    supervisor.onSupervise = { _, hostShips ->
      reportStatus(HostConnectionStatus.Connecting("waking the host"))
      hostShips(this, TestShips())
    }
    dockTest(supervisor) {
      val connection = supervisor.registerHost("h", "p").connect(supervisorEntityForKey(supervisor.key)!!, coroutineContext[Rete]!!)
      waitFor { connection.shipsHost != null }
      // Although ships are available, the connection keeps the Connecting status with its reason
      // instead of becoming Ready.
      assertEquals(HostConnectionStatus.Connecting("waking the host"), connection.status)
    }
  }

  @Test
  fun `a recorded failure outranks the connection state`() {
    val supervisor = TestSupervisor()
    dockTest(supervisor) {
      val host = supervisor.registerHost("h", "p")
      val connection = host.connect(supervisorEntityForKey(supervisor.key)!!, coroutineContext[Rete]!!)
      waitFor { connection.status == HostConnectionStatus.Ready }
      assertEquals(HostStatus.Connected, host.hostStatus)
      // The connection stays Ready and only a failure entity is added for the host, yet hostStatus
      // reports Failed.
      change { new(ShipHostFailureEntity) { it[ShipHostFailureEntity.host] = host } }
      assertEquals(HostStatus.Failed, host.hostStatus)
    }
  }
}
