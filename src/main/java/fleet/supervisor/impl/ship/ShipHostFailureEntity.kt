/*
 * Declares the database entity that records a host's failure. It carries optional reason and
 * description strings.
 */
package fleet.supervisor.impl.ship

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.supervisor.api.ShipHostEntity
import kotlinx.serialization.builtins.serializer

// The failure a supervisor reported for a host; connecting again deletes it.
data class ShipHostFailureEntity(override val eid: EID) : Entity {
  val host: ShipHostEntity by ShipHostFailureEntity.host
  val reason: String? by ShipHostFailureEntity.reason
  val description: String? by ShipHostFailureEntity.description

  companion object : EntityType<ShipHostFailureEntity>(ShipHostFailureEntity::class, ::ShipHostFailureEntity) {
    /**
     * Because the host reference is UNIQUE, at most one failure entity can point at a given host.
     */
    val host = requiredRef<ShipHostEntity>("host", RefFlags.UNIQUE)
    /**
     * Reason and description are serialized values rather than transient ones, and either may be
     * null.
     */
    val reason = optionalValue("reason", String.serializer())
    val description = optionalValue("description", String.serializer())
  }
}
