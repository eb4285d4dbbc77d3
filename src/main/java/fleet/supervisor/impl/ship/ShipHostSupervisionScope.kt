/*
 * Gives a host supervisor its coroutine scope and two ways to write results back to the database.
 * A failure becomes a new failure entity for the host, and then the scope ends. A status report
 * updates the host's connection entity.
 */
package fleet.supervisor.impl.ship

import com.jetbrains.rhizomedb.entity
import fleet.kernel.change
import fleet.supervisor.api.HostConnectionStatus
import fleet.supervisor.api.ShipHostConnectionEntity
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.SuperviseHostScope
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

internal class ShipHostSupervisionScope(override val coroutineContext: CoroutineContext,
                                       private val shipHostEntity: ShipHostEntity) : SuperviseHostScope {
  override suspend fun fail(reason: String?, description: String?) {
    change {
      new(ShipHostFailureEntity) {
        set(ShipHostFailureEntity.host, shipHostEntity)
        set(ShipHostFailureEntity.reason, reason)
        set(ShipHostFailureEntity.description, description)
      }
    }
    // The failure is committed before cancelling, so the record stays even though this scope
    // stops.
    cancel("ShipHostSupervisor failed with $reason")
  }

  override suspend fun reportStatus(status: HostConnectionStatus) {
    change {
      // When no connection entity exists for the host, the report is dropped without error.
      entity(ShipHostConnectionEntity.host, shipHostEntity)?.let { connection ->
        set(connection, ShipHostConnectionEntity.status, status)
      }
    }
  }

  override fun toString(): String = "SuperviseHostScope(coroutineContext=$coroutineContext)"
}
