// Stand-in of the host platform: transports over the HTTP client, and workspace server endpoints.
package fleet.rpc.ktor

import fleet.net.HttpClientEngine
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import java.net.URLEncoder

fun ktorTransportFactory(client: HttpClientEngine, url: String, headers: Map<String, String> = emptyMap()): FleetTransportFactory =
  FleetTransportFactory(client, url, headers)

/** [address] is host:port. */
fun workspaceServerClientEndpoint(address: String, clientId: ClientId, name: String): String =
  "ws://$address/rpc?clientId=${clientId.uid.id}&name=${URLEncoder.encode(name, Charsets.UTF_8)}"
