// Stand-in of the host platform: reactive queries over the entity store, recomputed after each commit.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityDoesNotExistException
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.collectLatest as flowCollectLatest

private val log = KLoggers.logger(Rete::class)

class Rete internal constructor() : AbstractCoroutineContextElement(Rete) {
  lateinit var scope: CoroutineScope
    internal set

  companion object Key : CoroutineContext.Key<Rete>
}

/** A set of values computed from the store; recomputed after each commit. */
class Query<out T> internal constructor(internal val produce: () -> Collection<T>)

/** One value of a query, alive while the query yields it. */
class Match<out T> internal constructor(val value: T) {
  internal val alive = Job()
  override fun toString(): String = "Match($value)"
}

sealed class WithMatchResult<out T> {
  data class Success<T>(val value: T) : WithMatchResult<T>()
  data class Failure(val reason: String) : WithMatchResult<Nothing>()
}

fun <T> WithMatchResult<T>.getOrNull(): T? = (this as? WithMatchResult.Success)?.value

class UnsatisfiedMatchException(reason: String) : CancellationException(reason)

private fun <T> safe(f: () -> T, fallback: T): T = try { f() } catch (_: EntityDoesNotExistException) { fallback }

fun <E : Entity> each(type: EntityType<E>): Query<E> = Query { type.all() }

fun <T> query(f: () -> T): Query<T> = Query { listOf(f()) }

fun <T : Any> queryNotNull(f: () -> T?): Query<T> = Query { listOfNotNull(f()) }

fun <T> queryOf(vararg values: T): Query<T> = Query { values.toList() }

fun <E : Entity> E.asQuery(): Query<E> = Query { if (exists()) listOf(this) else emptyList() }

fun <E : Entity, V> Query<V>.lookup(attr: Attribute<E, V>): Query<E> = Query { produce().flatMap { entities(attr, it) } }

fun <T> Query<T>.filter(p: (T) -> Boolean): Query<T> = Query { produce().filter { safe({ p(it) }, false) } }

fun <T, R> Query<T>.map(f: (T) -> R): Query<R> = Query { produce().flatMap { safe({ listOf(f(it)) }, emptyList()) } }

fun <T, R : Any> Query<T>.mapNotNull(f: (T) -> R?): Query<R> = Query { produce().mapNotNull { safe({ f(it) }, null) } }

internal class Diff<T>(val added: List<Match<T>>, val all: List<Match<T>>)

/** The query's matches after each commit: emitted first, then whenever a match comes or goes. */
internal fun <T> Query<T>.diffs(): Flow<Diff<T>> = flow {
  val live = LinkedHashMap<T, Match<T>>()
  var first = true
  try {
    Db.state.collect { snap ->
      val values = Db.read(snap) { safe({ produce().toSet() }, emptySet()) }
      val gone = live.keys.filter { it !in values }
      gone.forEach { live.remove(it)!!.alive.cancel() }
      val added = values.filter { it !in live }.map { v -> Match(v).also { live[v] = it } }
      if (first || gone.isNotEmpty() || added.isNotEmpty()) emit(Diff(added, live.values.toList()))
      first = false
    }
  }
  finally {
    live.values.forEach { it.alive.cancel() }
  }
}

fun <T> Query<T>.matchesFlow(): Flow<List<Match<T>>> = diffs().map { it.all }

fun <T> Query<T>.asValuesFlow(): Flow<T> = diffs().transform { d -> d.added.forEach { emit(it.value) } }

suspend fun <T> Query<T>.first(): T = diffs().first { it.all.isNotEmpty() }.all.first().value

suspend fun <T> Query<T>.collect(collector: suspend (T) -> Unit) {
  asValuesFlow().collect(collector)
}

/** Calls [block] with each value as it comes, cancelling the call for the previous one. */
suspend fun <T> Query<T>.collectLatest(block: suspend (T) -> Unit) {
  asValuesFlow().flowCollectLatest(block)
}

/** Runs [body] in its own coroutine for each match; the coroutine is cancelled when its match goes. */
suspend fun <T> Query<T>.launchOnEach(body: suspend CoroutineScope.(T) -> Unit) {
  coroutineScope {
    diffs().collect { d ->
      d.added.forEach { m ->
        val job = launch {
          try { body(m.value) }
          catch (e: CancellationException) { throw e }
          catch (e: Throwable) { log.error(e, "launchOnEach body failed for ${m.value}") }
        }
        m.alive.invokeOnCompletion { job.cancel() }
      }
    }
    awaitCancellation()
  }
}

@JvmName("launchOnEachOf")
suspend fun <T> launchOnEach(query: Query<T>, body: suspend CoroutineScope.(T) -> Unit) = query.launchOnEach(body)

/** Runs [body] with the match's value; it is cancelled when the match goes. */
suspend fun <T, R> Match<T>.withMatch(body: suspend CoroutineScope.(T) -> R): WithMatchResult<R> =
  runWhile(alive, { "match of $value is gone" }) { body(value) }

internal suspend fun <T> runWhile(alive: Job, reason: () -> String, body: suspend CoroutineScope.() -> T): WithMatchResult<T> {
  if (!alive.isActive) return WithMatchResult.Failure(reason())
  return coroutineScope {
    val d = async { body() }
    val h = alive.invokeOnCompletion { d.cancel(UnsatisfiedMatchException(reason())) }
    try {
      WithMatchResult.Success(d.await())
    }
    catch (e: CancellationException) {
      if (!alive.isActive && d.isCancelled) WithMatchResult.Failure(reason()) else throw e
    }
    finally {
      h.dispose()
    }
  }
}
