/*
 * Derived read-only properties over ship host entities: whether a failure has a description,
 * whether a host's supervisor renders in the UI, which connection renderers exist, and a host's
 * failure.
 */
package fleet.supervisor.impl.ship

import com.jetbrains.rhizomedb.entity

import fleet.supervisor.api.ShipHostEntity

val ShipHostFailureEntity.hasDescription: Boolean get() = this.description != null

val ShipHostEntity.isAvailableInUI: Boolean
  get() {
    // The supervisor is looked up by the host's supervisorKey; a missing supervisor counts as
    // unavailable.
    val supervisorEntity = entity(ShipHostSupervisorEntity.keyAttr, supervisorKey)
    return supervisorEntity?.renderer != null
  }

val ShipHostSupervisorEntity.canCreateNewConnection: Boolean
  get() = renderer?.newConnectionRenderer != null

val ShipHostSupervisorEntity.canEditConnection: Boolean
  get() = renderer?.editConnectionRenderer != null

val ShipHostEntity.failure: ShipHostFailureEntity? get() = entity(ShipHostFailureEntity.host, this)
