/*
 * Declares the database entity for a launched ship. It holds a required reference to its host
 * connection, plus transient attributes for the ship handle, the ship parameters and a mutable
 * state flow, each read back through a delegated property.
 */
package fleet.supervisor.impl.ship

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.dock.api.ShipHandle
import fleet.supervisor.api.ShipHostConnectionEntity
import fleet.util.async.Handle
import kotlinx.coroutines.flow.MutableStateFlow

// One ship launched through a host connection; it lives as long as its ship handle.
data class LaunchedShipEntity(override val eid: EID) : Entity {
  val connection: ShipHostConnectionEntity by LaunchedShipEntity.connection
  val shipHandle: Handle<ShipHandle> by LaunchedShipEntity.shipHandle
  /**
   * shipParams is typed Any, so readers get back whatever object was stored and must know its
   * type.
   */
  val shipParams: Any by LaunchedShipEntity.shipParams
  val supervisorStateFlow: MutableStateFlow<String> by LaunchedShipEntity.supervisorStateFlow

  companion object : EntityType<LaunchedShipEntity>(LaunchedShipEntity::class, ::LaunchedShipEntity) {
    val connection = requiredRef<ShipHostConnectionEntity>("connection")
    val shipHandle = requiredTransient<Handle<ShipHandle>>("shipHandle")
    val shipParams = requiredTransient<Any>("shipParams")
    val supervisorStateFlow = requiredTransient<MutableStateFlow<String>>("supervisorStateFlow")
    /**
     * This attribute is optional and has no delegated property on the entity, so it is read and
     * written through the attribute directly.
     */
    val supervisedShipStateAttr = optionalTransient<String>("supervisedShipState")
  }
}
