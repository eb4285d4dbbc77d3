/*
 * Defines the database entity that registers a host supervisor under a unique key, together with
 * its runtime supervisor object and optional renderer.
 */
package fleet.supervisor.impl.ship

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.kernel.rete.Query
import fleet.kernel.rete.lookup
import fleet.kernel.rete.queryOf
import fleet.supervisor.api.ShipHostSupervisor
import fleet.supervisor.api.SupervisorKey

data class ShipHostSupervisorEntity(override val eid: EID) : Entity {
  companion object : EntityType<ShipHostSupervisorEntity>(ShipHostSupervisorEntity::class, ::ShipHostSupervisorEntity) {
    /**
     * The unique index allows only one entity per key, so a lookup by key resolves to a single
     * entity.
     */
    val keyAttr = requiredValue("key", SupervisorKey.serializer(), Indexing.UNIQUE)
    /**
     * Transient attributes hold runtime objects: the supervisor is required, while the renderer
     * may be absent.
     */
    val supervisorAttr = requiredTransient<ShipHostSupervisor<Any, Any, Any>>("supervisor")
    val rendererAttr = optionalTransient<ShipHostSupervisorRenderer<Any, Any>>("renderer")

    /**
     * Builds a query for the entity whose unique key equals the given key.
     */
    fun bySupervisorKey(key: SupervisorKey): Query<ShipHostSupervisorEntity> = queryOf(key).lookup(keyAttr)
  }

  val key: SupervisorKey by keyAttr
  val supervisor by supervisorAttr
  val renderer by rendererAttr
}
