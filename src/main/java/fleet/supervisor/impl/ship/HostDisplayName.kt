/*
 * Deserializes the host id and params with the supervisor's serializers and passes them to its
 * renderer; the result is null when the renderer or its display-name function is absent.
 */
package fleet.supervisor.impl.ship

import fleet.supervisor.api.ShipHostEntity
import fleet.util.openmap.SerializedValue

fun hostDisplayName(
  supervisorEntity: ShipHostSupervisorEntity,
  serHostId: SerializedValue,
  host: ShipHostEntity,
): String? {
  val hostId = serHostId.get(supervisorEntity.supervisor.hostIdSerializer)
  val hostParams = host.hostParams.get(supervisorEntity.supervisor.hostParamsSerializer)
  return supervisorEntity.renderer?.hostDisplayNameRenderer?.invoke(hostId, hostParams)
}
