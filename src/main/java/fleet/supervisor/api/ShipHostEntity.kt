package fleet.supervisor.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity

import fleet.kernel.DurableEntityType
import fleet.util.openmap.SerializedValue

import kotlinx.serialization.builtins.serializer

data class ShipHostEntity(override val eid: Int) : Entity {
  val supervisorKey: SupervisorKey by ShipHostEntity.Supervisor
  val hostId: SerializedValue by ShipHostEntity.HostId
  val hostParams: SerializedValue by ShipHostEntity.HostParams
  val latestUseDate: Long? by ShipHostEntity.LatestUseDate
  internal val autoConnect: Boolean by ShipHostEntity.AutoConnect
  /**
   * Null when no ShipHostConnectionEntity refers to this host.
   */
  val connection: ShipHostConnectionEntity?
    get() = entity(ShipHostConnectionEntity.Host, this)

  companion object : DurableEntityType<ShipHostEntity>(ShipHostEntity::class, 2, ::ShipHostEntity) {
    // Indexed so that bySupervisorKey can look hosts up by key.
    internal val Supervisor = requiredValue("supervisorKey", SupervisorKey.serializer(), Indexing.INDEXED)
    internal val HostId = requiredValue("hostId", SerializedValue.serializer())
    internal val HostParams = requiredValue("hostParams", SerializedValue.serializer())
    // Read as false when no value is stored.
    internal val AutoConnect = requiredValue("autoConnect", Boolean.serializer()) { false }
    // With no stored date, Long.MAX_VALUE is used, which sorts after every real timestamp in
    // ascending order.
    internal val LatestUseDate = optionalValue("latestUseDate", Long.serializer()) { Long.MAX_VALUE }

    fun bySupervisorKey(key: SupervisorKey): Set<ShipHostEntity> {
      return entities(Supervisor, key)
    }
  }
}
