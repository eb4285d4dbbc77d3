package fleet.supervisor.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.supervisor.impl.ship.ShipHostSupervisorEntity
import fleet.util.async.Handle
import fleet.util.async.HandleScope

import kotlin.Pair

data class ShipHostConnectionEntity(override val eid: Int) : Entity {
  val host: ShipHostEntity by ShipHostConnectionEntity.Host
  internal val handle: Handle<Pair<HandleScope, ShipsHost<Any>>> by ShipHostConnectionEntity.Handle
  internal val status: HostConnectionStatus by ShipHostConnectionEntity.Status
  internal val supervisorEntity: ShipHostSupervisorEntity by ShipHostConnectionEntity.Supervisor
  val shipsHost: ShipsHost<Any>? by ShipHostConnectionEntity.ShipsHost


  companion object : EntityType<ShipHostConnectionEntity>(ShipHostConnectionEntity::class, ::ShipHostConnectionEntity) {
    /**
     * Unique ref, so each host has at most one connection; ShipHostEntity.connection finds it
     * through this attribute.
     */
    val Host = requiredRef<ShipHostEntity>("host", RefFlags.UNIQUE)
    val Supervisor = requiredRef<ShipHostSupervisorEntity>("supervisor")
    /**
     * The handle's value pairs a HandleScope with the ShipsHost it produced.
     */
    val Handle = requiredTransient<Handle<Pair<HandleScope, ShipsHost<Any>>>>("handle")
    val ShipsHost = optionalTransient<ShipsHost<Any>>("shipsHost")
    val Status = requiredTransient<HostConnectionStatus>("status")
  }
}
