/*
 * Registers ship hosts per supervisor, connects them, loads a supervisor's plugin, launches ships
 * on a host connection, and keeps a JSON-encoded supervised-ship state in step with host and ship
 * status. A host entity from registerHost is connected through a change, and onConnected stores
 * the resulting ShipsHost on the connection entity, marking the connection Ready. The public
 * launchShip first settles ship id and params, builds the state flow, and then creates or reuses a
 * LaunchedShipEntity through the private overload. watchHostAndShipStatus later rewrites only the
 * availability field of that same flow while the connection entity still exists.
 */
package fleet.supervisor.impl.ship

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.bundles.PluginCommand
import fleet.bundles.PluginName
import fleet.common.plugins.WorkspacePluginsResolutionProblemEntity
import fleet.common.plugins.pluginsToInstallKey
import fleet.common.settings.changeLocal
import fleet.common.withProgress
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.connectors.ShipAvailability
import fleet.dock.connectors.SupervisedShipParams
import fleet.dock.connectors.SupervisedShipState
import fleet.dock.connectors.roots
import fleet.dock.connectors.supervisedShipParams
import fleet.frontend.core.frontendDbStorageKey
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.deleteWindow
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.onDispose
import fleet.kernel.saga
import fleet.kernel.tryWithEntities
import fleet.kernel.waitForNotNull
import fleet.kernel.withEntities
import fleet.kernel.plugins.LoadedPluginEntity
import fleet.kernel.plugins.PluginLayerEntity
import fleet.kernel.plugins.waitForPlugins
import fleet.kernel.rete.Rete
import fleet.kernel.rete.UnsatisfiedMatchException
import fleet.kernel.rete.WithMatchResult
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.supervisor.api.HostConnectionStatus
import fleet.supervisor.api.ShipHostConnectionEntity
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.ShipHostSupervisor
import fleet.supervisor.api.ShipsHost
import fleet.supervisor.api.SuperviseHostScope
import fleet.supervisor.api.SupervisorKey
import fleet.util.UID
import fleet.util.async.Handle
import fleet.util.logging.KLoggers
import fleet.util.openmap.SerializedValue
import fleet.util.serialization.defaultJson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock
import kotlin.coroutines.CoroutineContext

/**
 * Resolves the supervisor while supervisorEntity is matched, then applies ConnectShipHostChange
 * for this host inside a single change.
 */
suspend fun ShipHostEntity.connect(supervisorEntity: ShipHostSupervisorEntity,
                                   rete: Rete): ShipHostConnectionEntity =
  withEntities(supervisorEntity) {
    val supervisor = supervisorEntity.supervisor
    change(ConnectShipHostChange(this@connect, rete, supervisor, supervisorEntity))
  }

internal fun getSuperviseHostScope(
  coroutineContext: CoroutineContext,
  shipHostEntity: ShipHostEntity
): SuperviseHostScope {
  return ShipHostSupervisionScope(coroutineContext, shipHostEntity)
}

/**
 * Finds this host's connection entity in one change; if there is none, nothing happens. The
 * ShipsHost is always stored, but the status moves to Ready only from Connecting with a null
 * reason, so a Connecting status that carries a reason, or Ready, is left as it is.
 */
internal suspend fun ShipHostEntity.onConnected(shipsHost: ShipsHost<Any>): Unit =
  change {
    entity(ShipHostConnectionEntity.host, this@onConnected)?.let { connection: ShipHostConnectionEntity ->
      connection[ShipHostConnectionEntity.shipsHost] = shipsHost
      when (val status = connection.status) {
        is HostConnectionStatus.Connecting if status.reason == null -> {
          connection[ShipHostConnectionEntity.status] = HostConnectionStatus.Ready
        }
        else -> Unit
      }
    }
  }

/**
 * Matches hosts by supervisor key and by the serialized host id, so two ids count as the same host
 * when they serialize equally. An existing host is returned unchanged, without updating its params
 * or latestUseDate. A new host is made durable under frontendDbStorageKey and stamped with the
 * current time in epoch milliseconds.
 */
suspend fun <H : Any, P : Any> ShipHostSupervisor<H, P, *>.registerHost(hostId: H, hostParams: P): ShipHostEntity = change {
  val hostIdSerialized: SerializedValue = SerializedValue.fromDeserializedValue(hostId, hostIdSerializer)
  entities(ShipHostEntity.supervisor, key)
    .filter { it.hostId == hostIdSerialized }
    // a host id may be registered at most once per supervisor
    .also { matches ->
      require(matches.size <= 1) { "Collection contains more than one matching element: ${matches[0]}, ${matches[1]}" }
    }
    .firstOrNull()
    ?: new(ShipHostEntity) {
      this[Durable.storageKeyAttr] = frontendDbStorageKey
      this[ShipHostEntity.hostId] = hostIdSerialized
      this[ShipHostEntity.hostParams] = SerializedValue.fromDeserializedValue(hostParams, this@registerHost.hostParamsSerializer)
      this[ShipHostEntity.supervisor] = this@registerHost.key
      this[ShipHostEntity.latestUseDate] = Clock.System.now().toEpochMilliseconds()
    }
}

/**
 * Ships without supervised params are never counted. The host id is compared in its serialized
 * form, unlike findRecentShip, which compares deserialized values.
 */
fun RecentShipInfo.isSupervised(key: SupervisorKey, hostId: SerializedValue): Boolean {
  val supervisedShipParams = shipState.supervisedShipParams ?: return false
  return supervisedShipParams.supervisorKey == key.key && supervisedShipParams.hostId == hostId
}

/**
 * The fast path applies only when the plugin is both in the applied bundlesToLoad and already has
 * a LoadedPluginEntity. A plugin that is configured but not yet loaded falls through and is
 * requested again.
 */
suspend fun loadSupervisorPlugin(pluginName: PluginName): LoadedPluginEntity {
  val appliedPluginsConfig = waitForPlugins().pluginsConfig
  if (appliedPluginsConfig.bundlesToLoad.any { it.name == pluginName }) {
    entity(LoadedPluginEntity.pluginNameAttr, pluginName)?.let {
      ShipHostFunctions.logger.info("plugin ${pluginName.name} already loaded, continuing")
      return it
    }
  }

  val pluginsToInstall = queryFrontendSettings(pluginsToInstallKey)
  // Replaces any earlier command for the plugin, so with [Remove(a), Add(b)] the setting becomes
  // [Add(b), Add(a)].
  changeLocal(pluginsToInstallKey, pluginsToInstall.addCommandAndSimplify(PluginCommand.Add(pluginName)))

  ShipHostFunctions.logger.info("waiting for plugin ${pluginName.name} to load")
  // Waits until either a loaded entity or a resolution problem for this plugin name appears, so a
  // failed resolution does not leave this waiting forever.
  val plugin = waitForNotNull {
    entity(LoadedPluginEntity.pluginNameAttr, pluginName)
    ?: entities(WorkspacePluginsResolutionProblemEntity.pluginNameAttr, pluginName).firstOrNull()
  }
  return when (plugin) {
    is WorkspacePluginsResolutionProblemEntity -> error("Failed to load plugin")
    is LoadedPluginEntity -> plugin
    else -> error("What?")
  }
}

// Drops any earlier command for the same plugin and appends [command].
private fun List<PluginCommand>.addCommandAndSimplify(command: PluginCommand): List<PluginCommand> =
  filter { it.name() != command.name() } + command

private fun PluginCommand.name(): PluginName =
  when (this) {
    is PluginCommand.Add -> pluginName
    is PluginCommand.Remove -> pluginName
  }

suspend fun ShipHostConnectionEntity.launchShip(
  scope: CoroutineScope,
  windowId: Long?,
  directory: String? = null,
  shipParams: Any? = null,
  shipId: ShipId? = null,
): ShipHandle {
  // The scope's context must carry a Rete; without one this throws a NullPointerException before
  // anything is launched.
  val rete = scope.coroutineContext[Rete]!!
  // All work runs while this connection entity exists; if it is retracted, the Failure branch
  // below turns that into a CancellationException.
  val result = tryWithEntities(this) {
    val ship: ShipHandle = run {
      val supervisorEntity: ShipHostSupervisorEntity = this@launchShip.supervisorEntity
      val hostId: Any = host.hostId.get(supervisorEntity.supervisor.hostIdSerializer)
      var launchParams = shipParams
      var actualShipId = shipId
      // Params are chosen in this order: explicit shipParams, then empty-workspace params when
      // there is no directory, then a recent ship for the canonical path, then
      // shipsHost.shipParams(path). A recent ship whose stored params are null still supplies its
      // id, while the params come from shipsHost.
      if (launchParams == null) {
        val shipsHost: ShipsHost<*> = handle.await().second
        if (directory == null) {
          launchParams = shipsHost.emptyWorkspaceParams() ?: error("Missing ship params and no params provided by ship host")
        }
        else {
          val path = shipsHost.canonicalPath(directory)
          val existingRecentShip = findRecentShip(supervisorEntity.supervisor, hostId, path)
          if (existingRecentShip != null) {
            actualShipId = existingRecentShip.first
          }

          launchParams = existingRecentShip?.second ?: shipsHost.shipParams(path)
        }
      }
      val supervisorStateFlow = setupSupervisorStateFlow(host, supervisorEntity, launchParams)
      // A random id is generated only when neither the caller nor a recent ship supplied one.
      val newShipId = actualShipId ?: ShipId(UID.random().id)
      // isNew is false when this connection already has a launched ship with equal params; that
      // ship is focused instead of being started again.
      val (isNew, launchedShip) = this@launchShip.launchShip(windowId = windowId, shipId = newShipId, params = launchParams, rete = rete, supervisorStateFlow = supervisorStateFlow)
      try {
        val handle = launchedShip.shipHandle.await()
        if (isNew) {
          // The progress indicator appears only if the ship is not already complete when this
          // check runs.
          val openWaitingIndicator = handle.shipIfCompleted() == null
          if (openWaitingIndicator) {
            withProgress("Opening workspace",cancellable = false,  openWorkspaceProgress(handle))
          }
        }
        else {
          handle.await().perform("focus")
        }
        // On success the window that requested the launch is deleted.
        windowId?.let { entities(WindowEntity.idAttr, it).singleOrNull() }?.deleteWindow()
        handle
      }
      catch (e: Throwable) {
        // On failure, a window marked for reuse gets a saga that clears that mark, and the error
        // is rethrown.
        windowId?.let { entities(WindowEntity.idAttr, it).singleOrNull() }?.let { localWindow ->
          if (localWindow.expectingToBeReused) {
            scope.saga(localWindow) { reusedWindowSaga(localWindow) }
          }
        }
        throw e
      }
    }
    windowId?.let { entities(WindowEntity.idAttr, it).singleOrNull() }?.let { localWindow ->
      if (localWindow.expectingToBeReused) {
        scope.saga(localWindow) { reusedWindowSaga(localWindow) }
      }
    }
    ship
  }

  // An unsatisfied match is reported as cancellation, with the match failure attached as the
  // cause.
  return when (result) {
    is WithMatchResult.Failure -> {
      CancellationException("Connection was cancelled before ship launch")
        .apply { initCause(UnsatisfiedMatchException(result.reason)) }
        .let { throw it }
    }
    is WithMatchResult.Success -> result.value
  }
}

/**
 * Awaits the host handle before the change, then looks up and creates the launched ship inside one
 * change. A fresh ShipHandle handle is made in the host's handle scope only when no launched ship
 * of this connection has equal params. When an existing entity is reused, the state flow passed in
 * is not stored anywhere.
 */
private suspend fun ShipHostConnectionEntity.launchShip(
  windowId: Long?,
  shipId: ShipId,
  params: Any,
  rete: Rete,
  supervisorStateFlow: MutableStateFlow<String>,
): Pair<Boolean, LaunchedShipEntity> {
  val connectionEntity = this
  val (hostHandleScope, shipsHost) = handle.await()
  return change {
    when (val entity = entities(LaunchedShipEntity.connection, connectionEntity)
      .firstOrNull { it.shipParams == params }) {
      null -> {
        val handle = hostHandleScope.handle { cc ->
          launchShipHandle(connectionEntity, supervisorStateFlow, shipsHost, windowId, shipId, params, cc)
        }
        val ship = new(LaunchedShipEntity) {
          this[LaunchedShipEntity.shipHandle] = handle
          this[LaunchedShipEntity.connection] = connectionEntity
          this[LaunchedShipEntity.shipParams] = params
          this[LaunchedShipEntity.supervisorStateFlow] = supervisorStateFlow
        }
        // Tying cancellation to the entity's disposal stops the ship handle once the
        // LaunchedShipEntity goes away.
        onDispose(ship, rete, launchShipDispose(handle))
        true to ship
      }

      else -> false to entity
    }
  }
}

/**
 * Builds the initial state with availability Ready. The host display name falls back to an empty
 * string when there is no renderer, and the supervisor display name falls back to the supervisor
 * key.
 */
private fun setupSupervisorStateFlow(
  hostEntity: ShipHostEntity,
  supervisorEntity: ShipHostSupervisorEntity,
  shipParams: Any?,
): MutableStateFlow<String> {
  val supervisorState = SupervisedShipState(
    params = SupervisedShipParams(
      supervisorBundle(supervisorEntity),
      supervisorEntity.supervisor.key.key,
      hostEntity.hostId,
      SerializedValue.fromDeserializedValue(shipParams, supervisorEntity.supervisor.shipParamsSerializer)
    ),
    hostDisplayName = supervisorEntity.renderer?.hostDisplayNameRenderer?.invoke(hostEntity.hostId.get(supervisorEntity.supervisor.hostIdSerializer), hostEntity.hostParams.get(supervisorEntity.supervisor.hostParamsSerializer)) ?: "",
    supervisorDisplayName = supervisorEntity.renderer?.name ?: supervisorEntity.key.key,
    canOpenDirectories = supervisorEntity.supervisor.canOpenDirectories,
    availability = ShipAvailability.Ready,
  )
  // The flow holds the state as a JSON string, so each later change must decode it and encode it
  // again.
  return MutableStateFlow(defaultJson.encodeToString(SupervisedShipState.serializer(), supervisorState))
}

/**
 * Uses the first plugin layer whose contributions contain this supervisor; if no layer matches,
 * first throws NoSuchElementException.
 */
private fun supervisorBundle(supervisor: ShipHostSupervisorEntity) =
  PluginLayerEntity.all().first { it.contributions.contains(supervisor) }.plugin.plugin.name.name


internal suspend fun ShipHostConnectionEntity.watchHostAndShipStatus(launchShipScope: LaunchShipScopeImpl,
                                                                     supervisorStateFlow: MutableStateFlow<String>) {
  tryWithEntities(this) {
    // While the host is Ready the ship's own availability is reported; any other host status
    // overrides it. For example, host Connecting(r) gives Connecting(r) whatever the ship reports.
    query(ShipHostStatusSource(this@watchHostAndShipStatus)).asValuesFlow().combine(
      launchShipScope.shipAvailabilityState
    ) { hostStatus, shipAvailabilityState ->
      if (hostStatus == HostConnectionStatus.Ready) {
        shipAvailabilityState
      }
      else {
        hostStatus.toAvailability()
      }
    }.collect(hostAndShipStatusCollector(supervisorStateFlow))
  }
}

/**
 * Reads one snapshot of recent ships and returns the first whose supervisor key, deserialized host
 * id and one of its root paths match. The result pairs that ship's id with its deserialized
 * params, which may be null.
 */
private suspend fun findRecentShip(
  supervisor: ShipHostSupervisor<*, *, *>,
  hostId: Any,
  canonicalPath: String,
): Pair<ShipId, Any?>? {
  val recentShipInfo = RecentShips.fromContext().state.value
  return recentShipInfo.asSequence()
    .mapNotNull { (shipId, recent) -> recent.shipState.supervisedShipParams?.let { Triple(shipId, recent, it) } }
    .find { (_, recent, params) ->
      params.supervisorKey == supervisor.key.key &&
        params.hostId.get(supervisor.hostIdSerializer) == hostId &&
        recent.shipState.roots.any { path -> path.path == canonicalPath }
    }
    ?.let { (id, _, params) ->
      id to params.shipParams.get(supervisor.shipParamsSerializer)
    }
}

/**
 * Holds the logger shared by the functions above.
 */
internal object ShipHostFunctions {
  val logger = KLoggers.logger(ShipHostFunctions::class)
}

// "Opening workspace" is shown until the ship is up.
private fun openWorkspaceProgress(handle: ShipHandle): suspend CoroutineScope.() -> Unit = { handle.await() }

// The window is no longer waiting for the ship to take it over.
private suspend fun reusedWindowSaga(window: WindowEntity) {
  change {
    if (window.exists()) window[WindowEntity.expectingToBeReusedAttr] = false
  }
}

/**
 * Cancels the ship handle; launchShip registers this to run when its LaunchedShipEntity is
 * disposed.
 */
private fun launchShipDispose(handle: Handle<ShipHandle>): suspend CoroutineScope.() -> Unit = { handle.cancel() }

/**
 * Connecting keeps its reason, so a host-level reason reaches the ship's availability.
 */
private fun HostConnectionStatus.toAvailability(): ShipAvailability = when (this) {
  is HostConnectionStatus.Connecting -> ShipAvailability.Connecting(reason)
  HostConnectionStatus.Ready -> ShipAvailability.Ready
}

/**
 * Only availability is replaced; every other field of the decoded state is kept. update retries
 * the transform if the flow changed in between.
 */
private fun hostAndShipStatusCollector(supervisorStateFlow: MutableStateFlow<String>): FlowCollector<ShipAvailability> =
  FlowCollector { availability ->
    supervisorStateFlow.update { state ->
      defaultJson.encodeToString(SupervisedShipState.serializer(),
                                 defaultJson.decodeFromString(SupervisedShipState.serializer(), state).copy(availability = availability))
    }
  }
