// Stand-in of the host platform: the local topology (endpoints, service providers, services) as entities.
package fleet.common.topology

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.api.topology.HostId
import fleet.api.topology.Route
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject

/** A file system, by the host it serves. */
data class Filesystem(val hostId: HostId)

data class TopologyEndpointEntity(override val eid: EID) : Entity {
  val route: Route by routeAttr

  companion object : EntityType<TopologyEndpointEntity>(TopologyEndpointEntity::class, ::TopologyEndpointEntity) {
    val routeAttr = requiredValue("route", Route.serializer(), Indexing.UNIQUE)
  }
}

/** Deleted with its endpoint. */
data class ServiceProviderEntity(override val eid: EID) : Entity {
  val endpoint: TopologyEndpointEntity by endpointAttr
  val presentableName: String by presentableNameAttr

  companion object : EntityType<ServiceProviderEntity>(ServiceProviderEntity::class, ::ServiceProviderEntity) {
    val endpointAttr = requiredRef<TopologyEndpointEntity>("endpoint")
    val presentableNameAttr = requiredValue("presentableName", String.serializer())
  }
}

/** Deleted with its provider. */
data class ServiceEntity(override val eid: EID) : Entity {
  val apiFqn: String by apiFqnAttr
  val id: String by idAttr
  val provider: ServiceProviderEntity by providerAttr

  companion object : EntityType<ServiceEntity>(ServiceEntity::class, ::ServiceEntity) {
    val apiFqnAttr = requiredValue("apiFqn", String.serializer(), Indexing.INDEXED)
    val idAttr = requiredValue("id", String.serializer())
    val providerAttr = requiredRef<ServiceProviderEntity>("provider")
  }
}

fun ChangeScope.ServiceEntity(apiFqn: String, id: String, serviceMeta: JsonObject, provider: ServiceProviderEntity): ServiceEntity =
  new(ServiceEntity) {
    it[ServiceEntity.apiFqnAttr] = apiFqn
    it[ServiceEntity.idAttr] = id
    it[ServiceEntity.providerAttr] = provider
  }
