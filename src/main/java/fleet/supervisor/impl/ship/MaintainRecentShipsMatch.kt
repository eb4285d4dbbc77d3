/*
 * Renames the recent, not-running ships of one supervised host to the display name that the match
 * yields, by delegating to updateRecentShipDisplayNames.
 */
package fleet.supervisor.impl.ship

import fleet.dock.api.RecentShips
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipId
import fleet.kernel.rete.Match
import fleet.kernel.rete.withMatch
import fleet.supervisor.api.SupervisorKey
import fleet.util.openmap.SerializedValue
import kotlinx.coroutines.flow.StateFlow

internal suspend fun maintainRecentShipsMatch(
  match: Match<String>,
  recentShips: RecentShips,
  supervisorKey: SupervisorKey,
  serHostId: SerializedValue,
  runningShips: StateFlow<Map<ShipId, RunningShipInfo>>,
) {
  // Suspends in withMatch, which supplies the matched string as the new display name for each
  // update.
  match.withMatch { newDisplayName ->
    updateRecentShipDisplayNames(recentShips, supervisorKey, serHostId, runningShips, newDisplayName)
  }
}
