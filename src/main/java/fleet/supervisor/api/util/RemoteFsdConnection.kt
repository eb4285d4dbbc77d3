package fleet.supervisor.api.util

import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.runRemoteFsdConnection(
  addressFlow: StateFlow<RemoteFsdConnectionInput>,
  initialValue: RemoteFsdConnectionInput,
  endpointsHolder: RemoteFsdEndpointsEntity,
  body: suspend CoroutineScope.(endpointsHolder: RemoteFsdEndpointsEntity) -> Unit,
) {
  // Launched as a child coroutine, so the connection runs alongside body instead of before it.
  val connectionJob = launch {
    connectRemoteFsd(addressFlow, initialValue, endpointsHolder)
  }

  // Body receives the same holder the connection was given.
  connectionJob.use {
    body(endpointsHolder)
  }
}
