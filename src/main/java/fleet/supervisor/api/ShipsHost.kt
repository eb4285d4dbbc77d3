/*
 * Declares what a connected host offers: launching a ship from params and passing its handle to
 * cc, and turning folders into canonical paths and ship params.
 */
package fleet.supervisor.api

import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.supervisor.impl.ship.LaunchShipScopeImpl

import kotlinx.coroutines.CoroutineScope

interface ShipsHost<S : Any> {
  suspend fun launchShip(scope: LaunchShipScopeImpl, windowId: Long?, shipId: ShipId, params: S, cc: suspend CoroutineScope.(ShipHandle) -> Unit)
  suspend fun emptyWorkspaceParams(): S?
  suspend fun canonicalPath(directory: String): String
  suspend fun shipParams(path: String): S
}
