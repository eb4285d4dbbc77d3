// Stand-in of the host platform: the RPC client of a workspace server.
package fleet.rpc.client

import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.WorkspaceServer
import fleet.util.UID
import fleet.util.async.Resource
import fleet.util.async.resource
import kotlinx.coroutines.flow.StateFlow

data class ClientId(val uid: UID)

/** Makes the call handlers of the services a client proxies. */
class InvocationHandlerFactory internal constructor(client: FleetClient)

class ServiceProxy internal constructor(client: FleetClient)

class FleetClient internal constructor(clientId: ClientId, private val server: WorkspaceServer) {
  /** The providers the server at the other end serves now. */
  val providers: StateFlow<Map<ProviderId, Provider>> get() = server.providers
  val invocationHandlerFactory: InvocationHandlerFactory = InvocationHandlerFactory(this)

  fun asServiceProxy(): ServiceProxy = ServiceProxy(this)
}

/** Connects when used; without [failFast] it waits until the server serves. */
fun fleetClient(clientId: ClientId, transport: FleetTransportFactory, failFast: Boolean): Resource<FleetClient> =
  resource { consumer -> consumer(FleetClient(clientId, transport.connect(failFast))) }
