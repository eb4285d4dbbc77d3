@file:JvmName("ShipHostSupervisorKt")

package fleet.supervisor.api

import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.supervisor.impl.ship.ShipHostSupervisorEntity
import fleet.util.openmap.SerializedValue

/**
 * Compares serialized forms, because ShipHostEntity stores hostId as a SerializedValue. Returns
 * null when no host with this key matches.
 */
fun <H : Any> ShipHostSupervisor<H, *, *>.shipHostEntity(hostId: H): ShipHostEntity? {
  return ShipHostEntity.bySupervisorKey(key).firstOrNull { entity ->
    entity.hostId == SerializedValue.fromDeserializedValue(hostId, hostIdSerializer)
  }
}

@ContributionPoint
fun ContributionScope.backgroundShipHostSupervisor(supervisor: ShipHostSupervisor<*, *, *>) {
  new(ShipHostSupervisorEntity) { e ->
    e[ShipHostSupervisorEntity.keyAttr] = supervisor.key
    // The cast drops the wildcards so the supervisor fits the attribute's ShipHostSupervisor<Any,
    // Any, Any> type.
    @Suppress("UNCHECKED_CAST")
    e[ShipHostSupervisorEntity.supervisorAttr] = supervisor as ShipHostSupervisor<Any, Any, Any>
  }
}
