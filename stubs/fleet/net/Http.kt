// Stand-in of the host platform: the HTTP client, a coroutine-context element; it reaches servers of this process only.
package fleet.net

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/** Reaches the stand-in workspace servers of this process (see fleet.rpc.core.WorkspaceServers). */
class HttpClientEngine

class HttpClientApi(private val engine: HttpClientEngine = HttpClientEngine()) : AbstractCoroutineContextElement(HttpClientApi) {
  fun httpClientEngine(): HttpClientEngine = engine

  companion object Key : CoroutineContext.Key<HttpClientApi>
}

suspend fun requireHttpClient(): HttpClientApi = coroutineContext[HttpClientApi] ?: error("No HTTP client in the coroutine context")
