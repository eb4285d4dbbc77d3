package fleet.supervisor.impl.ship

import fleet.dock.api.Ship
import fleet.supervisor.impl.dockui.DockUi
import fleet.util.async.withSupervisor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

suspend fun superviseShip(
  body: suspend CoroutineScope.(Ship) -> Unit,
  frontendShip: Ship,
  dockUiDeferred: Deferred<DockUi>,
) {
  // Suspends until the withSupervisor block built from these arguments finishes.
  withSupervisor(superviseShipBody(body, frontendShip, dockUiDeferred))
}
