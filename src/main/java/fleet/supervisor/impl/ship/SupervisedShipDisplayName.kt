/*
 * Builds the name the same way hostDisplayName does, but reads the id and params from the launched
 * ship's connection host; the result is null without a display-name renderer.
 */
package fleet.supervisor.impl.ship

fun supervisedShipDisplayName(
  entity: LaunchedShipEntity,
  supervisorEntity: ShipHostSupervisorEntity,
): String? {
  val hostId = entity.connection.host.hostId.get(supervisorEntity.supervisor.hostIdSerializer)
  val hostParams = entity.connection.host.hostParams.get(supervisorEntity.supervisor.hostParamsSerializer)
  return supervisorEntity.renderer?.hostDisplayNameRenderer?.invoke(hostId, hostParams)
}
