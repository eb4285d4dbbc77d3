/*
 * Launches a ship through a ships host and keeps two helper coroutines running beside it. One
 * watches host and ship status for the launch scope. The other sends each supervisor state string
 * to the launched ship while the caller's block runs.
 */
package fleet.supervisor.impl.ship

import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.supervisor.api.ShipHostConnectionEntity
import fleet.supervisor.api.ShipsHost
import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.launchShipHandle(connection: ShipHostConnectionEntity,
                                                    supervisorStateFlow: MutableStateFlow<String>,
                                                    shipsHost: ShipsHost<Any>,
                                                    windowId: Long?,
                                                    shipId: ShipId,
                                                    params: Any,
                                                    cc: suspend CoroutineScope.(ShipHandle) -> Unit) {
  val launchShipScope = LaunchShipScopeImpl(coroutineContext)
  // the status watcher lives only as long as the ship launch below
  launch {
    connection.watchHostAndShipStatus(launchShipScope, supervisorStateFlow)
  }.use {
    shipsHost.launchShip(launchShipScope, windowId, shipId, params) { handle ->
      // the launched ship carries the supervisor's state of it, as the flow changes
      val stateToShip = launch { supervisorStateFlow.collect { state -> handle.await().perform("supervisorState", mapOf("state" to state)) } }
      try {
        cc(handle)
      }
      finally {
        // Forwarding stops as soon as cc returns or throws.
        stateToShip.cancel()
      }
    }
  }
}
