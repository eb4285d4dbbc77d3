// Stand-in of the host platform: what a workspace server says about its providers.
package fleet.api.topology

import fleet.util.UID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class HostId(val id: String)

@Serializable
data class ProcessId(val uid: UID)

@Serializable
data class ProviderId(val uid: UID)

@Serializable
data class Route(val id: String)

data class EndpointDescription(val processId: ProcessId, val hostId: HostId, val name: String)

@Serializable
data class ServiceDescription(val instanceId: String, val meta: JsonObject? = null)

/** [capabilities]: service descriptions by API name. */
@Serializable
data class Provider(
  val route: Route,
  val runningOnHostId: HostId,
  val servingHostId: HostId,
  val presentableName: String? = null,
  val meta: Map<String, String> = emptyMap(),
  val capabilities: Map<String, ServiceDescription> = emptyMap(),
)
