/*
 * Removes a host connection entity from the database once its handle's job completes, whatever the
 * cause. cleanupConnection registers the handler built by cleanupDeadConnectionCompletion. That
 * handler is a plain, non-suspending function, so it launches the logging and deletion into the
 * lifecycle scope.
 */
package fleet.supervisor.impl.ship

import com.jetbrains.rhizomedb.exists
import fleet.kernel.change
import fleet.supervisor.api.ShipHostConnectionEntity
import fleet.supervisor.api.SupervisorKey
import kotlinx.coroutines.CompletionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun cleanupConnection(lifecycleScope: CoroutineScope, hostConnectionEntity: ShipHostConnectionEntity) {
  val supervisorKey = hostConnectionEntity.host.supervisorKey
  hostConnectionEntity.handle.job.invokeOnCompletion(
    cleanupDeadConnectionCompletion(lifecycleScope, supervisorKey, hostConnectionEntity)
  )
}

fun cleanupDeadConnectionCompletion(lifecycleScope: CoroutineScope,
                                    supervisorKey: SupervisorKey,
                                    hostConnectionEntity: ShipHostConnectionEntity): CompletionHandler = { cause ->
  lifecycleScope.launch {
    WithSupervisorShip.logger.info { "connection to a host of $supervisorKey ended: $cause" }
    change {
      // The entity may already have been deleted elsewhere, so the deletion is skipped in that
      // case.
      if (hostConnectionEntity.exists()) delete(hostConnectionEntity)
    }
  }
}
