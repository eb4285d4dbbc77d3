/*
 * Creates or reuses, inside a database change, the connection record for a ship host. Each call
 * first clears any recorded failure for the host and stamps its latest use time. If no connection
 * exists, it starts a supervising coroutine for the host and stores that coroutine's handle on a
 * new connection entity in the Connecting state.
 */
package fleet.supervisor.impl.ship

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import fleet.kernel.onDispose
import fleet.kernel.rete.Rete
import fleet.kernel.rete.asQuery
import fleet.kernel.rete.map
import fleet.supervisor.api.HostConnectionStatus
import fleet.supervisor.api.ShipHostConnectionEntity
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.ShipHostSupervisor
import kotlinx.datetime.Clock

internal class ConnectShipHostChange(
  private val shipHostEntity: ShipHostEntity,
  private val rete: Rete,
  private val supervisor: ShipHostSupervisor<Any, Any, Any>,
  private val supervisorEntity: ShipHostSupervisorEntity,
) : (ChangeScope) -> ShipHostConnectionEntity {
  override fun invoke(changeScope: ChangeScope): ShipHostConnectionEntity {
    // These two writes happen on every call, even when an existing connection is returned
    // unchanged.
    shipHostEntity.failure?.also(changeScope::delete)
    changeScope.set(shipHostEntity, ShipHostEntity.latestUseDate, Clock.System.now().toEpochMilliseconds())
    val foundHostConnection = entity(ShipHostConnectionEntity.host, shipHostEntity)
    // reuse an existing connection; otherwise start a supervised handle and record a new connection
    return foundHostConnection ?: changeScope.run {
      val hostId = shipHostEntity.hostId
      val hostParamsQuery = shipHostEntity.asQuery().map { it.hostParams }
      val handleScope = SupervisorScopeEntity.single().handleScope
      // The handle comes from the single supervisor scope entity, and the host params query lets
      // supervision follow later parameter changes.
      val handle = handleScope.handle {
        superviseHost(supervisor, shipHostEntity, hostId, hostParamsQuery, it)
      }
      val connection = new(ShipHostConnectionEntity) {
        set(ShipHostConnectionEntity.host, shipHostEntity)
        set(ShipHostConnectionEntity.supervisor, supervisorEntity)
        set(ShipHostConnectionEntity.handle, handle)
        set(ShipHostConnectionEntity.status, HostConnectionStatus.Connecting())
      }
      // Disposing the connection cancels the handle, so supervision never outlives the entity.
      onDispose(connection, rete) {
        handle.cancel()
      }
      connection
    }
  }
}
