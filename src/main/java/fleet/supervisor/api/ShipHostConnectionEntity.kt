/*
 * Models one connection to a ship host as an entity. It links back to the host and to the
 * supervisor entity that owns it, and holds the connection handle, status and current ships host
 * as transient attributes. shipsHost is optional, so it can be null while the other attributes are
 * present.
 */
package fleet.supervisor.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.supervisor.impl.ship.ShipHostSupervisorEntity
import fleet.util.async.Handle
import fleet.util.async.HandleScope

import kotlin.Pair

data class ShipHostConnectionEntity(override val eid: Int) : Entity {
  val host: ShipHostEntity by ShipHostConnectionEntity.host
  internal val handle: Handle<Pair<HandleScope, ShipsHost<Any>>> by ShipHostConnectionEntity.handle
  internal val status: HostConnectionStatus by ShipHostConnectionEntity.status
  internal val supervisorEntity: ShipHostSupervisorEntity by ShipHostConnectionEntity.supervisor
  val shipsHost: ShipsHost<Any>? by ShipHostConnectionEntity.shipsHost


  companion object : EntityType<ShipHostConnectionEntity>(ShipHostConnectionEntity::class, ::ShipHostConnectionEntity) {
    /**
     * The UNIQUE flag allows at most one connection entity to reference a given host, which is why
     * ShipHostEntity.connection can resolve to a single entity.
     */
    val host = requiredRef<ShipHostEntity>("host", RefFlags.UNIQUE)
    val supervisor = requiredRef<ShipHostSupervisorEntity>("supervisor")
    val handle = requiredTransient<Handle<Pair<HandleScope, ShipsHost<Any>>>>("handle")
    val shipsHost = optionalTransient<ShipsHost<Any>>("shipsHost")
    val status = requiredTransient<HostConnectionStatus>("status")
  }
}
