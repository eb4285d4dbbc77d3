/*
 * Runs the caller's body while a launched coroutine copies each new address and secret from a
 * StateFlow into a RemoteFsdEndpointsEntity. The body runs inside use on that connection job, so
 * both work from the same endpoints holder.
 */
package fleet.supervisor.api.util

import fleet.kernel.change
import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.runRemoteFsdConnection(
  addressFlow: StateFlow<RemoteFsdConnectionInput>,
  initialValue: RemoteFsdConnectionInput,
  endpointsHolder: RemoteFsdEndpointsEntity,
  body: suspend CoroutineScope.(endpointsHolder: RemoteFsdEndpointsEntity) -> Unit,
) {
  val connectionJob = launch {
    connectRemoteFsd(addressFlow, initialValue, endpointsHolder)
  }

  connectionJob.use {
    body(endpointsHolder)
  }
}

internal data class RemoteFsdConnectionInput(val address: String, val secret: String)

/**
 * The holder was made with initialValue; from then on it takes every new address and secret of the flow.
 */
private suspend fun connectRemoteFsd(
  addressFlow: StateFlow<RemoteFsdConnectionInput>,
  initialValue: RemoteFsdConnectionInput,
  endpointsHolder: RemoteFsdEndpointsEntity,
) {
  /**
   * dropWhile skips only the leading values equal to initialValue, so with A as the initial value
   * the sequence A, A, B, A writes B and then A again.
   */
  addressFlow.dropWhile { it == initialValue }.collect { (address, secret) ->
    change {
      endpointsHolder[RemoteFsdEndpointsEntity.AddressAttr] = address
      endpointsHolder[RemoteFsdEndpointsEntity.SecretAttr] = secret
    }
  }
}
