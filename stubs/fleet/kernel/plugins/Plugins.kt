// Stand-in of the host platform: the plug-in kernel (loading a plug-in, its contributions, workers and scope).
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.Tx
import fleet.bundles.PluginName
import fleet.kernel.change
import fleet.kernel.transactor
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException

private val log = KLoggers.logger(PluginScope::class)

@Target(AnnotationTarget.FUNCTION)
annotation class ContributionPoint

/** What the host's kernel loads: [load] registers the plug-in's contributions. */
interface Plugin {
  fun ContributionScope.load()
}

/** The coroutine scope a plug-in's workers and UI actions run in. */
class PluginScope(override val coroutineContext: CoroutineContext) : CoroutineScope {
  fun <T> changeAsync(body: ChangeScope.() -> T): Deferred<T> = async { change(body) }
}

/** The write scope of a plug-in's load; entities created here are its contributions. */
class ContributionScope internal constructor(tx: Tx, val contributorScope: PluginScope) : ChangeScope(tx) {
  internal val workers = mutableListOf<Pair<String, suspend CoroutineScope.() -> Unit>>()
}

/** Launches [body] in the plug-in's scope once the load has committed. */
fun ContributionScope.worker(name: String = "worker", body: suspend CoroutineScope.() -> Unit) {
  workers += name to body
}

data class PluginDescriptor(val name: PluginName)

data class LoadedPluginEntity(override val eid: EID) : Entity {
  val plugin: PluginDescriptor by pluginAttr

  companion object : EntityType<LoadedPluginEntity>(LoadedPluginEntity::class, ::LoadedPluginEntity) {
    val pluginNameAttr = requiredTransient<PluginName>("pluginName")
    val pluginAttr = requiredTransient<PluginDescriptor>("plugin")
  }
}

data class PluginLayerEntity(override val eid: EID) : Entity {
  val plugin: LoadedPluginEntity by pluginAttr
  val contributions: Set<Entity> by contributionsAttr

  companion object : EntityType<PluginLayerEntity>(PluginLayerEntity::class, ::PluginLayerEntity) {
    val pluginAttr = requiredRef<LoadedPluginEntity>("plugin", RefFlags.CASCADE_DELETE)
    val contributionsAttr = manyRef<Entity>("contributions", RefFlags.CASCADE_DELETE)
  }
}

class PluginsConfig(val bundlesToLoad: List<PluginDescriptor>)

class PluginSet(val pluginsConfig: PluginsConfig)

suspend fun waitForPlugins(): PluginSet = PluginSet(PluginsConfig(LoadedPluginEntity.all().map { it.plugin }))

/** Loads [plugin] into the running kernel (see fleet.kernel.withKernel): commits its contributions, then starts its workers. */
suspend fun loadPlugin(name: PluginName, plugin: Plugin): LoadedPluginEntity {
  val kernel = transactor().scope.coroutineContext
  val scope = PluginScope(kernel + SupervisorJob(kernel[Job]) + CoroutineName(name.name))
  lateinit var contributionScope: ContributionScope
  val loaded = change {
    contributionScope = ContributionScope(tx, scope)
    with(plugin) { contributionScope.load() }
    val contributions = tx.created.toList()
    val loaded = new(LoadedPluginEntity) {
      it[LoadedPluginEntity.pluginNameAttr] = name
      it[LoadedPluginEntity.pluginAttr] = PluginDescriptor(name)
    }
    val layer = new(PluginLayerEntity) { it[PluginLayerEntity.pluginAttr] = loaded }
    contributions.forEach { add(layer, PluginLayerEntity.contributionsAttr, it) }
    loaded
  }
  contributionScope.workers.forEach { (workerName, body) ->
    scope.launch(CoroutineName(workerName)) {
      try { body() }
      catch (e: CancellationException) { throw e }
      catch (e: Throwable) { log.error(e, "worker $workerName of ${name.name} failed") }
    }
  }
  return loaded
}
