/*
 * Stores a durable record of a ship host registered under a supervisor key. The record holds the
 * serialized host id and parameters, an auto-connect flag and the latest use time. It supports
 * lookup by supervisor key and exposes a derived link to its connection entity.
 */
package fleet.supervisor.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity

import fleet.kernel.DurableEntityType
import fleet.util.openmap.SerializedValue

import kotlinx.serialization.builtins.serializer

data class ShipHostEntity(override val eid: Int) : Entity {
  val supervisorKey: SupervisorKey by ShipHostEntity.supervisor
  val hostId: SerializedValue by ShipHostEntity.hostId
  val hostParams: SerializedValue by ShipHostEntity.hostParams
  val latestUseDate: Long? by ShipHostEntity.latestUseDate
  internal val autoConnect: Boolean by ShipHostEntity.autoConnect
  /**
   * Resolves through the unique host reference on ShipHostConnectionEntity, so it is null while no
   * connection entity points at this host.
   */
  val connection: ShipHostConnectionEntity?
    get() = entity(ShipHostConnectionEntity.host, this)

  companion object : DurableEntityType<ShipHostEntity>(ShipHostEntity::class, 2, ::ShipHostEntity) {
    // Indexed so that bySupervisorKey can query every host stored under one key.
    internal val supervisor = requiredValue("supervisorKey", SupervisorKey.serializer(), Indexing.INDEXED)
    internal val hostId = requiredValue("hostId", SerializedValue.serializer())
    internal val hostParams = requiredValue("hostParams", SerializedValue.serializer())
    internal val autoConnect = requiredValue("autoConnect", Boolean.serializer()) { false }
    internal val latestUseDate = optionalValue("latestUseDate", Long.serializer()) { Long.MAX_VALUE }

    fun bySupervisorKey(key: SupervisorKey): Set<ShipHostEntity> {
      return entities(supervisor, key)
    }
  }
}
