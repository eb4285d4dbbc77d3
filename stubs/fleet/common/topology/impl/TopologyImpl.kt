// Stand-in of the host platform: writing the local topology, and how a service is implemented.
package fleet.common.topology.impl

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entity
import fleet.api.topology.EndpointDescription
import fleet.api.topology.HostId
import fleet.api.topology.ProviderId
import fleet.api.topology.Route
import fleet.common.topology.ServiceEntity
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.TopologyEndpointEntity
import fleet.rpc.client.InvocationHandlerFactory
import fleet.rpc.client.ServiceProxy

sealed class Implementation {
  /** Calls go to the remote side through the client that made these. */
  data class Proxy(val invocationHandlerFactory: InvocationHandlerFactory, val proxy: ServiceProxy) : Implementation()
}

/** Deleted with its service. */
data class ImplementationContainer(override val eid: EID) : Entity {
  val service: ServiceEntity by serviceAttr
  val impl: Implementation by implAttr

  companion object : EntityType<ImplementationContainer>(ImplementationContainer::class, ::ImplementationContainer) {
    val serviceAttr = requiredRef<ServiceEntity>("service")
    val implAttr = requiredTransient<Implementation>("impl")
  }
}

/** An endpoint already at [route] is deleted (with its providers and services) and replaced. */
@Suppress("UNUSED_PARAMETER")
fun ChangeScope.createOrReplaceTopologyEndpoint(part: Int, route: Route, endpointDescription: EndpointDescription): TopologyEndpointEntity {
  entity(TopologyEndpointEntity.routeAttr, route)?.let(::delete)
  return new(TopologyEndpointEntity) {
    it[TopologyEndpointEntity.routeAttr] = route
  }
}

fun ChangeScope.newServiceProvider(
  endpoint: TopologyEndpointEntity,
  presentableName: String,
  providerId: ProviderId,
  servingHostId: HostId,
  meta: Map<String, String>,
): ServiceProviderEntity = new(ServiceProviderEntity) {
  it[ServiceProviderEntity.endpointAttr] = endpoint
  it[ServiceProviderEntity.presentableNameAttr] = presentableName
}
