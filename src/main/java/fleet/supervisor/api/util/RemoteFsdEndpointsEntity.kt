/*
 * Declares a durable entity that holds a remote address, its secret and a set of topology
 * endpoints. The typed attributes live on the companion, and each instance reads them through
 * delegated properties.
 */
package fleet.supervisor.api.util

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.topology.TopologyEndpointEntity
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

data class RemoteFsdEndpointsEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<RemoteFsdEndpointsEntity>(RemoteFsdEndpointsEntity::class, ::RemoteFsdEndpointsEntity) {
    val EndpointsAttr: Many<TopologyEndpointEntity> = manyRef(name = "endpoints", RefFlags.CASCADE_DELETE)

    /**
     * The address and the secret are required string attributes serialized as plain strings, and
     * connectRemoteFsd rewrites both in one change block.
     */
    val AddressAttr: Required<String> = requiredValue(name = "address", String.serializer())

    val SecretAttr: Required<String> = requiredValue(name = "secret", String.serializer())
  }

  init {
    // Touches the attributes so the companion is initialized with the entity
    EndpointsAttr
    AddressAttr
    SecretAttr
  }

  val endpoints: Set<TopologyEndpointEntity> by EndpointsAttr

  internal val address: String by AddressAttr

  internal val secret: String by SecretAttr
}
