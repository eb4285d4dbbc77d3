/*
 * Connects to each remote fsd workspace recorded in the database and mirrors the providers it
 * advertises as local topology entities. remoteFsdWorker opens one FleetClient per
 * RemoteFsdEndpointsEntity. providerSideEdge then diffs each provider list the client emits
 * against the previous list, and in one change it deletes endpoints of vanished or changed
 * providers and calls putProvider for new or changed ones. putProvider links each endpoint to the
 * holder entity, which is how later deletions find it by route.
 */
package fleet.supervisor.impl.ship

import com.jetbrains.rhizomedb.ChangeScope

import fleet.api.topology.EndpointDescription
import fleet.api.topology.ProcessId
import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.common.topology.ServiceEntity
import fleet.common.topology.impl.Implementation
import fleet.common.topology.impl.ImplementationContainer
import fleet.common.topology.impl.createOrReplaceTopologyEndpoint
import fleet.common.topology.impl.newServiceProvider
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.shouldFailFast
import fleet.net.HttpClientApi
import fleet.rpc.client.ClientId
import fleet.rpc.client.FleetClient
import fleet.rpc.client.fleetClient
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.contractIndexer
import fleet.rpc.ktor.workspaceServerClientEndpoint
import fleet.rpc.ktor.ktorTransportFactory
import fleet.supervisor.api.util.RemoteFsdEndpointsEntity
import fleet.util.UID
import fleet.util.async.Resource
import fleet.util.async.useAll
import fleet.util.logging.KLoggers

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

private val logger = KLoggers.logger(RemoteFsd::class)

suspend fun remoteFsdWorker(httpClientApi: HttpClientApi) {
  launchOnEach(each(RemoteFsdEndpointsEntity)) { endpointsHolder ->
    val workspaceClientId: ClientId = ClientId(UID.random())
    val transport: FleetTransportFactory = ktorTransportFactory(
      client = httpClientApi.httpClientEngine(),
      url = workspaceServerClientEndpoint(endpointsHolder.address, workspaceClientId, "remote_fsd_client"),
      headers = mapOf("workspace-secret" to endpointsHolder.secret)
    )

    // One random process id per holder, shared by the endpoint descriptions of all its providers.
    val staticProcessId = ProcessId(UID.random())

    val clientResource: Resource<FleetClient> =
      fleetClient(workspaceClientId, transport, this.coroutineContext.shouldFailFast)
    clientResource.use { fleetClient ->
      val contractIndexerJob = launch {
        contractIndexer()
      }
      useAll(contractIndexerJob) {
        providerSideEdge(fleetClient, endpointsHolder) { providerId, provider ->
          putProvider(
            providerId = providerId,
            provider = provider,
            processId = staticProcessId,
            fleetClient = fleetClient,
            holder = endpointsHolder
          )
        }
      }
    }
  }
}

/**
 * Registers each provider the remote side serves as it comes; a provider that goes or changes
 * loses its endpoint.
 */
private suspend fun providerSideEdge(
  fleetClient: FleetClient,
  holder: RemoteFsdEndpointsEntity,
  onProvider: ChangeScope.(ProviderId, Provider) -> Unit,
) {
  // Last provider map seen, compared by equality, so a provider whose value changes under the same
  // id is treated as removed and re-added. For example, with known {A:p1, B:p2} and a new map
  // {A:p1, B:p3, C:p4}, endpoints on p2's route are deleted, B:p3 and C:p4 are registered, and A
  // is left alone.
  var known = emptyMap<ProviderId, Provider>()
  fleetClient.providers.collect { providers ->
    change {
      known.filter { (id, provider) -> providers[id] != provider }.values.forEach { old ->
        holder.endpoints.filter { it.route == old.route }.forEach { delete(it) }
      }
      providers.filter { (id, provider) -> known[id] != provider }
        .forEach { (id, provider) -> onProvider(id, provider) }
    }
    // Set only after the change block, so the next emission is diffed against this one.
    known = providers
  }
}

private fun ChangeScope.putProvider(
  providerId: ProviderId,
  provider: Provider,
  processId: ProcessId,
  fleetClient: FleetClient,
  holder: RemoteFsdEndpointsEntity,
) {
  val endpoint = createOrReplaceTopologyEndpoint(
    defaultPart,
    route = provider.route,
    endpointDescription = EndpointDescription(processId, provider.runningOnHostId, "remote fsd"),
  ).also {
    // Recording the endpoint on the holder is what lets providerSideEdge find and delete it later
    // by route.
    add(holder, RemoteFsdEndpointsEntity.EndpointsAttr, it)
  }
  val serviceProvider = newServiceProvider(
    endpoint = endpoint,
    presentableName = provider.presentableName ?: "unnamed",
    providerId = providerId,
    servingHostId = provider.servingHostId,
    meta = provider.meta,
  )
  // Each capability becomes a ServiceEntity in the service provider's partition, plus an
  // ImplementationContainer whose proxy forwards calls through this fleetClient.
  for ((apiFqn, serviceDescription) in provider.capabilities) {
    val service = withPartOf(serviceProvider) {
      ServiceEntity(
        apiFqn = apiFqn,
        id = serviceDescription.instanceId,
        serviceMeta = serviceDescription.meta ?: JsonObject(mapOf()),
        provider = serviceProvider
      )
    }
    new(ImplementationContainer) {
      it[ImplementationContainer.serviceAttr] = service
      it[ImplementationContainer.implAttr] =
        Implementation.Proxy(fleetClient.invocationHandlerFactory, fleetClient.asServiceProxy())
    }
  }
}

/**
 * Gives the logger above a class to take its name from.
 */
private object RemoteFsd
