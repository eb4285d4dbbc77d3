package fleet.supervisor.api

import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.Query
import fleet.supervisor.impl.ship.ShipHostSupervisorEntity
import fleet.util.openmap.SerializedValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer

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

/**
 * H, P and S are the host id, host params and ship params types. Each is serialized with the
 * matching serializer below.
 */
interface ShipHostSupervisor<H : Any, P : Any, S : Any> {
  val key: SupervisorKey
  val hostIdSerializer: KSerializer<H>
  val hostParamsSerializer: KSerializer<P>
  val shipParamsSerializer: KSerializer<S>

  /**
   * If this is set to true, after the last ship from this host is closed, the host will be disconnected
   */
  val disconnectAfterLastShip: Boolean get() = false

  /**
   * Describes if this host supports opening workspace directories.
   * Generally, if the directory resides on the local computer, the value should be `true`.
   * If the workspace directory path is in other format, then the value should be `false`.
   */
  val canOpenDirectories: Boolean get() = true

  /**
   * Declared as an extension, so it can only be called with a SuperviseHostScope receiver.
   */
  suspend fun SuperviseHostScope.supervise(
    hostId: H,
    hostParams: Query<P>,
    hostShips: suspend (CoroutineScope, ShipsHost<S>) -> Unit
  )
}
