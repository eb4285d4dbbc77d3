package fleet.supervisor.impl.ship

import fleet.supervisor.api.ShipHostConnectionEntity
import kotlinx.coroutines.CoroutineScope

fun cleanupDeadConnections(lifecycleScope: CoroutineScope, hostConnectionEntity: ShipHostConnectionEntity) {
  // The key is read now and passed to the completion handler along with the entity.
  val supervisorKey = hostConnectionEntity.host.supervisorKey
  // Cleanup runs once the connection job completes, whether normally, by failure or by
  // cancellation.
  hostConnectionEntity.handle.job.invokeOnCompletion(
    cleanupDeadConnectionCompletion(lifecycleScope, supervisorKey, hostConnectionEntity)
  )
}
