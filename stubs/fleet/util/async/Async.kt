// Stand-in of the host platform: resources, handles and scope helpers for coroutines.
package fleet.util.async

import fleet.util.logging.KLoggers
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlin.coroutines.cancellation.CancellationException

private val log = KLoggers.logger(Resource::class)

/** Proof that a resource handed its value to the consumer. */
class Consumed internal constructor()

/** A value that exists only while [use]'s body runs. */
interface Resource<out T> {
  suspend fun <R> use(body: suspend CoroutineScope.(T) -> R): R
}

fun <T> resource(producer: suspend CoroutineScope.(consumer: suspend (T) -> Consumed) -> Consumed): Resource<T> = object : Resource<T> {
  override suspend fun <R> use(body: suspend CoroutineScope.(T) -> R): R = coroutineScope {
    var result: Result<R>? = null
    producer { t ->
      result = Result.success(coroutineScope { body(t) })
      Consumed()
    }
    (result ?: error("resource ended without giving its value")).getOrThrow()
  }
}

/** The resource starts in the background; its value is a Deferred given at once. */
fun <T> Resource<T>.async(): Resource<Deferred<T>> = resource { consumer ->
  val d = CompletableDeferred<T>()
  val job = launch {
    try {
      use { t ->
        d.complete(t)
        awaitCancellation()
      }
    }
    catch (e: Throwable) {
      d.completeExceptionally(e)
      throw e
    }
  }
  try {
    consumer(d)
  }
  finally {
    job.cancelAndJoin()
  }
}

fun <T> Resource<T>.track(name: String): Resource<T> = object : Resource<T> {
  override suspend fun <R> use(body: suspend CoroutineScope.(T) -> R): R {
    log.debug { "resource $name acquired" }
    try { return this@track.use(body) } finally { log.debug { "resource $name released" } }
  }
}

/** Runs [body]; the job is cancelled when it ends. */
suspend fun <R> Job.use(body: suspend CoroutineScope.(Job) -> R): R =
  try { coroutineScope { body(this@use) } } finally { cancel() }

suspend fun <R> useAll(vararg jobs: Job, body: suspend CoroutineScope.() -> R): R =
  try { coroutineScope { body() } } finally { jobs.forEach { it.cancel() } }

/** A long-lived job with a value: the value is given to `cc`, which keeps the handle alive until it is cancelled. */
class Handle<out T> internal constructor(val job: Job, private val value: Deferred<T>) {
  suspend fun await(): T = value.await()
  fun cancel() = job.cancel()
}

class HandleScope(parent: CoroutineScope) {
  private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))

  fun <T> handle(body: suspend CoroutineScope.(cc: suspend CoroutineScope.(T) -> Unit) -> Unit): Handle<T> {
    val value = CompletableDeferred<T>()
    val job = scope.launch {
      try {
        body { t ->
          value.complete(t)
          awaitCancellation()
        }
      }
      catch (e: CancellationException) { throw e }
      catch (e: Throwable) { log.error(e, "handle failed") ; value.completeExceptionally(e) }
    }
    job.invokeOnCompletion { value.completeExceptionally(it ?: IllegalStateException("handle ended without a value")) }
    return Handle(job, value)
  }
}

/** Like coroutineScope, but children still running when [body] returns are cancelled. */
suspend fun <T> withCoroutineScope(body: suspend CoroutineScope.(CoroutineScope) -> T): T = coroutineScope {
  val r = body(this)
  coroutineContext.cancelChildren()
  r
}

suspend fun <T> withSupervisor(body: suspend CoroutineScope.() -> T): T = supervisorScope { body() }

inline fun <T> catching(body: () -> T): Result<T> =
  try { Result.success(body()) } catch (e: CancellationException) { throw e } catch (e: Throwable) { Result.failure(e) }
