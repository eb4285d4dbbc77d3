/*
 * Filters a snapshot of the recent ships by supervisor key, serialized host id and absence from
 * the current running-ships snapshot. Each remaining id then gets an update that re-encodes its
 * supervised ship state as JSON carrying the new host display name.
 */
package fleet.supervisor.impl.ship

import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipId
import fleet.dock.connectors.SupervisedShipState
import fleet.dock.connectors.supervisedShipState
import fleet.supervisor.api.SupervisorKey
import fleet.util.openmap.SerializedValue
import fleet.util.serialization.defaultJson
import kotlinx.coroutines.flow.StateFlow

// Renames the recent ships of this supervised host that are not currently running.
fun updateRecentShipDisplayNames(
  recentShips: RecentShips,
  supervisorKey: SupervisorKey,
  serHostId: SerializedValue,
  runningShips: StateFlow<Map<ShipId, RunningShipInfo>>,
  newDisplayName: String,
) {
  // Both state values are read once per call, so a ship that starts running after this point is
  // still renamed.
  recentShips.state.value
    .filter { (id, info) ->
      info.isSupervised(supervisorKey, serHostId) &&
      id !in runningShips.value
    }
    .keys.forEach { id ->
    recentShips.update(id, recentShipDisplayNameUpdate(newDisplayName))
  }
}

/**
 * When the ship state has no supervised state, supervisorState is set to null rather than left at
 * its old value.
 */
private fun recentShipDisplayNameUpdate(newDisplayName: String): (RecentShipInfo) -> RecentShipInfo = { info ->
  val state = info.shipState.supervisedShipState?.copy(hostDisplayName = newDisplayName)
  info.copy(shipState = info.shipState.copy(supervisorState = state?.let { defaultJson.encodeToString(SupervisedShipState.serializer(), it) }))
}
