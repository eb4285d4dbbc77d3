package fleet.supervisor.impl.ship

import fleet.kernel.rete.Query
import fleet.kernel.rete.map
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.ShipHostSupervisor
import fleet.supervisor.api.ShipsHost
import fleet.util.async.HandleScope
import fleet.util.openmap.SerializedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext

// Runs the supervisor on the host; the ShipsHost it hands over becomes the connection handle's value while its scope lives.
internal suspend fun superviseHost(
  supervisor: ShipHostSupervisor<Any, Any, Any>,
  shipHostEntity: ShipHostEntity,
  hostId: SerializedValue,
  hostParamsQuery: Query<SerializedValue>,
  cc: suspend CoroutineScope.(Pair<HandleScope, ShipsHost<Any>>) -> Unit,
) {
  val scope = getSuperviseHostScope(currentCoroutineContext(), shipHostEntity)
  with(supervisor) {
    scope.supervise(hostId.get(hostIdSerializer), hostParamsQuery.map { it.get(hostParamsSerializer) }) { cs, shipsHost ->
      shipHostEntity.onConnected(shipsHost)
      cs.cc(HandleScope(cs) to shipsHost)
    }
  }
}
