/*
 * Looks up the supervisor entity whose key attribute equals the given key; the result is null when
 * none exists.
 */
package fleet.supervisor.impl.ship

import com.jetbrains.rhizomedb.entity
import fleet.supervisor.api.SupervisorKey

fun supervisorEntityForKey(supervisorKey: SupervisorKey): ShipHostSupervisorEntity? = entity(ShipHostSupervisorEntity.keyAttr, supervisorKey)
