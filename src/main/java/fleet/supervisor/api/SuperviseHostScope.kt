/*
 * Gives a host's supervise coroutine a way to fail the host or to report its connection status.
 */
package fleet.supervisor.api

import kotlinx.coroutines.CoroutineScope

interface SuperviseHostScope : CoroutineScope {
  suspend fun fail(reason: String?, description: String?)
  suspend fun reportStatus(status: HostConnectionStatus)
}
