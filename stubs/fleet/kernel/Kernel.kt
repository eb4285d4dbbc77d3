// Stand-in of the host platform: the kernel (writes, dispose handlers, entity-bound coroutines, the running kernel).
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.DisposeHandler
import com.jetbrains.rhizomedb.DurableFile
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityDoesNotExistException
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Kind
import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.exists
import fleet.kernel.rete.Rete
import fleet.kernel.rete.WithMatchResult
import fleet.kernel.rete.UnsatisfiedMatchException
import fleet.kernel.rete.runWhile
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.reflect.KClass

private val log = KLoggers.logger(Transactor::class)

/** Its entities' value attributes outlive the process where the store keeps a file (see DurableFile). */
open class DurableEntityType<E : Entity>(entityClass: KClass<E>, version: Int, ctor: (EID) -> E) : EntityType<E>(entityClass, ctor) {
  constructor(entityClass: KClass<E>, ctor: (EID) -> E) : this(entityClass, 1, ctor)
  override val durable: Boolean get() = true
}

data class StorageKey(val key: String)

object Durable {
  val storageKeyAttr: Attribute<Entity, StorageKey?> = object : Attribute<Entity, StorageKey?>("storageKey", Kind.OPTIONAL) {}
}

/** Writes atomically; then runs the dispose handlers of deleted entities and tells every query. */
suspend fun <T> change(body: ChangeScope.() -> T): T {
  val (r, handlers) = Db.transact { ChangeScope(it).body() }
  handlers.forEach { it.run() }
  return r
}

private fun DisposeHandler.run() {
  scope.launch(start = CoroutineStart.UNDISPATCHED) {
    try { action() } catch (e: CancellationException) { throw e } catch (e: Throwable) { log.error(e, "onDispose handler failed") }
  }
}

/** Runs [action] in the kernel's scope once [entity] is deleted. */
fun ChangeScope.onDispose(entity: Entity, rete: Rete, action: suspend CoroutineScope.() -> Unit) {
  tx.disposers += entity.eid to DisposeHandler(rete.scope, action)
}

fun Entity.onDispose(rete: Rete, action: suspend CoroutineScope.() -> Unit) {
  val h = DisposeHandler(rete.scope, action)
  if (!Db.addDisposer(this, h)) h.run()
}

/** Launches [body] in this scope; it is cancelled when one of [entities] is deleted. */
fun CoroutineScope.saga(vararg entities: Entity, body: suspend CoroutineScope.() -> Unit): Job = launch {
  try { tryWithEntities(*entities) { body() } }
  catch (e: CancellationException) { throw e }
  catch (e: Throwable) { log.error(e, "saga failed") }
}

suspend fun <T> tryWithEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): WithMatchResult<T> {
  val reason = { "entity deleted: ${entities.filterNot { it.exists() }}" }
  if (!entities.all { it.exists() }) return WithMatchResult.Failure(reason())
  return coroutineScope {
    val alive = Job()
    val watcher = launch {
      Db.state.first { s -> entities.any { !s.recs.containsKey(it.eid) } }
      alive.cancel()
    }
    try { runWhile(alive, reason, body) } finally { watcher.cancel() }
  }
}

suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T =
  when (val r = tryWithEntities(*entities, body = body)) {
    is WithMatchResult.Success -> r.value
    is WithMatchResult.Failure -> throw UnsatisfiedMatchException(r.reason)
  }

internal inline fun <T> readSafe(fallback: T, f: () -> T): T = try { f() } catch (_: EntityDoesNotExistException) { fallback }

/** Suspends until [condition] holds in the store. */
suspend fun waitFor(condition: () -> Boolean) {
  Db.state.first { Db.read(it) { readSafe(false, condition) } }
}

suspend fun <T : Any> waitForNotNull(f: () -> T?): T {
  var r: T? = null
  Db.state.first { s -> r = Db.read(s) { readSafe(null, f) }; r != null }
  return r!!
}

/** The running kernel, a coroutine-context element. */
class Transactor internal constructor() : AbstractCoroutineContextElement(Transactor) {
  lateinit var scope: CoroutineScope
    internal set

  companion object Key : CoroutineContext.Key<Transactor>
}

suspend fun transactor(): Transactor = coroutineContext[Transactor] ?: error("no kernel is running")

class FailFast(val value: Boolean) : AbstractCoroutineContextElement(FailFast) {
  companion object Key : CoroutineContext.Key<FailFast>
}

val CoroutineContext.shouldFailFast: Boolean get() = this[FailFast]?.value ?: false

/** Starts the kernel, with the durable entities of the store's file: [body] runs with the Rete, the Transactor and [context] in its coroutine context. */
suspend fun <R> withKernel(context: CoroutineContext = EmptyCoroutineContext, body: suspend CoroutineScope.() -> R): R {
  DurableFile.read()
  val rete = Rete()
  val transactor = Transactor()
  val ctx = coroutineContext + context + rete + transactor
  val scope = CoroutineScope(ctx + SupervisorJob(coroutineContext[Job]))
  rete.scope = scope
  transactor.scope = scope
  try {
    return withContext(context + rete + transactor, body)
  }
  finally {
    scope.cancel()
  }
}

/** Empties the store (for tests). */
fun resetStore() = Db.reset()
