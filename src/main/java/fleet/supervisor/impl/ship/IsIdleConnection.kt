/*
 * A connection counts as idle when its host's supervisor disconnects after the last ship; the
 * result is false when no supervisor entity has that key.
 */
package fleet.supervisor.impl.ship

import com.jetbrains.rhizomedb.entity
import fleet.supervisor.api.ShipHostConnectionEntity

fun isIdleConnection(connection: ShipHostConnectionEntity): Boolean {
  val supervisorEntity = entity(ShipHostSupervisorEntity.keyAttr, connection.host.supervisorKey)
  return supervisorEntity?.supervisor?.disconnectAfterLastShip ?: false
}
