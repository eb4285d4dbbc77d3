// Stand-in of the host platform: tracing spans (named coroutines).
package fleet.reporting.shared.tracing

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

suspend fun <T> spannedScope(name: String, body: suspend CoroutineScope.() -> T): T = withContext(CoroutineName(name), body)
