/*
 * Runs a caller's body against a supervisor ship inside a supervisor scope, and records that scope
 * as a SupervisorScopeEntity while the body runs. Worker coroutines start beside the body. On
 * exit, whether normal or not, the scope's children are cancelled first and then the entity is
 * deleted.
 */
package fleet.supervisor.impl.ship

import fleet.dock.api.Ship
import fleet.kernel.change
import fleet.supervisor.impl.dockui.DockUi
import fleet.util.async.HandleScope
import fleet.util.async.withSupervisor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun superviseShip(
  body: suspend CoroutineScope.(Ship) -> Unit,
  frontendShip: Ship,
  dockUiDeferred: Deferred<DockUi>,
) {
  withSupervisor(superviseShipBody(body, frontendShip, dockUiDeferred))
}

private fun superviseShipBody(
  body: suspend CoroutineScope.(Ship) -> Unit,
  frontendShip: Ship,
  dockUiDeferred: Deferred<DockUi>,
): suspend CoroutineScope.() -> Unit = {
  val supervisorScope = this
  val scopeEntity = change {
    SupervisorScopeEntity.new { it[SupervisorScopeEntity.handleScopeAttr] = HandleScope(supervisorScope) }
  }
  launch { supervisorWorkers() }
  try {
    body(SupervisorShipImpl(supervisorScope, frontendShip, dockUiDeferred))
  }
  finally {
    // The workers and host connections end with the supervisor ship.
    coroutineContext.job.cancelChildren()
    // The deletion runs under NonCancellable, so it still happens when the scope was cancelled or
    // the body threw.
    withContext(NonCancellable) { change { delete(scopeEntity) } }
  }
}
