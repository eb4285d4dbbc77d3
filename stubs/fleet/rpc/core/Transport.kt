// Stand-in of the host platform: RPC transports, and the workspace servers of this process they reach.
package fleet.rpc.core

import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.net.HttpClientEngine
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import java.net.URI

/** The workspace server is not rebuilt: a stand-in at [address] that serves the [providers] it was given. */
class WorkspaceServer(val address: String, val secret: String, val providers: StateFlow<Map<ProviderId, Provider>>)

object WorkspaceServers {
  private val running = MutableStateFlow<Map<String, WorkspaceServer>>(emptyMap())

  /** Serves [server] at its address until cancelled. */
  suspend fun serve(server: WorkspaceServer): Nothing {
    running.update { it + (server.address to server) }
    try {
      awaitCancellation()
    }
    finally {
      running.update { it - server.address }
    }
  }

  internal suspend fun await(address: String): WorkspaceServer = running.first { address in it }.getValue(address)
  internal fun find(address: String): WorkspaceServer? = running.value[address]
}

/** How a client reaches the server at [url]; [headers] carry the workspace secret. */
class FleetTransportFactory(engine: HttpClientEngine, val url: String, val headers: Map<String, String>) {
  private val address: String get() = URI(url).authority

  /** The server this transport reaches; without fail-fast, waits until it serves. */
  suspend fun connect(failFast: Boolean): WorkspaceServer {
    val server = if (failFast) WorkspaceServers.find(address) ?: error("Nothing serves $address") else WorkspaceServers.await(address)
    check(headers["workspace-secret"] == server.secret) { "$address refused the workspace secret" }
    return server
  }
}

/** Indexes the remote API contracts while a client runs; the stand-in makes no remote calls, so it only waits. */
suspend fun contractIndexer(): Nothing = awaitCancellation()
