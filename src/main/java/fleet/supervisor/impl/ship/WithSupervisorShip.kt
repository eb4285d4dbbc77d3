/*
 * Runs the supervisor ship and its background workers. withSupervisorShip starts the dock UI as a
 * deferred resource and hands it, with the body, to superviseShip. supervisorWorkers starts
 * reactive workers that subscribe to database queries and respond by launching per-entity
 * coroutines or writing in change blocks. The workers share state only through database entities
 * and context values such as ShipScope and RecentShips, and no worker depends on another being
 * started first.
 */
package fleet.supervisor.impl.ship

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.dock.api.RecentShips
import fleet.dock.api.Ship
import fleet.dock.api.ShipScope
import fleet.dock.connectors.LocalSettings
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.connectors.launchWelcomeScreen
import fleet.dock.connectors.supervisorShipId
import fleet.frontend.layout.WindowEntity
import fleet.frontend.workspace.RecentWorkspace
import fleet.frontend.workspace.WorkspaceRemoteStatus
import fleet.frontend.workspace.removeFromRecents
import fleet.kernel.change
import fleet.kernel.rete.collect
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.first
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.mapNotNull
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.kernel.rete.queryNotNull
import fleet.kernel.rete.Rete
import fleet.kernel.waitFor
import fleet.reporting.fus.api.FusApi
import fleet.supervisor.api.HostConnectionStatus
import fleet.supervisor.api.ShipHostConnectionEntity
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.SupervisorKey
import fleet.themes.DefaultTheme
import fleet.util.async.async
import fleet.util.async.resource
import fleet.util.async.track
import fleet.util.async.withCoroutineScope
import fleet.util.logging.KLoggers
import fleet.util.openmap.SerializedValue
import noria.windowManagement.extensions.WindowManagerPropertyKeys
import noria.windowManagement.extensions.windowManager
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.reflect.KSuspendFunction0
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlin.time.Duration.Companion.seconds

/**
 * An existing tracing entity for the window only gets its open reason overwritten and keeps its
 * first running-ship count; otherwise a new entity is created with all three attributes.
 */
fun ChangeScope.setWelcomeScreenStartupType(window: WindowEntity, openReason: LocalWorkspaceParams.ShipStartReason, runningShipsCount: Int) {
  val welcomeScreenTracing = entity(WelcomeScreenStartupTracingEntity.windowAttr, window)
  if (welcomeScreenTracing != null) {
    welcomeScreenTracing[WelcomeScreenStartupTracingEntity.openReasonAttr] = openReason
  }
  else {
    WelcomeScreenStartupTracingEntity.new {
      it[WelcomeScreenStartupTracingEntity.windowAttr] = window
      it[WelcomeScreenStartupTracingEntity.openReasonAttr] = openReason
      it[WelcomeScreenStartupTracingEntity.runningShipsCountAttr] = runningShipsCount
    }
  }
}

/**
 * Runs [body] with the supervisor ship while the dock UI resource is in use.
 */
suspend fun withSupervisorShip(
  frontendShip: Ship,
  defaultTheme: DefaultTheme,
  localSettings: Deferred<LocalSettings>,
  fusApi: FusApi,
  body: suspend CoroutineScope.(Ship) -> Unit,
): Unit = coroutineScope {
  WithSupervisorShip.logger.info("supervisor-ship started")

  // superviseShip receives the dock UI as a Deferred inside use, so it can start before the dock
  // UI is ready.
  resource { consumer ->
    withSupervisorShipDockUi(localSettings = localSettings, fusApi = fusApi, defaultTheme = defaultTheme) { dockUi -> consumer(dockUi) }
  }.async().track("withDockUi").use { dockUiDeferred -> superviseShip(body, frontendShip, dockUiDeferred) }
}

/**
 * Launches the background workers of the supervisor ship; a failing worker does not cancel the others.
 */
internal suspend fun supervisorWorkers(): Unit = supervisorScope {
  // All workers run concurrently, so launch order implies no run order; a failure is logged by
  // supervisorShipWorker and does not cancel siblings.
  supervisorShipWorker(::manageLaunchedShipLifecycle)
  supervisorShipWorker(::maintainSupervisedShipState)
  supervisorShipWorker(::watchIdleConnections)
  supervisorShipWorker(::cleanupDeadConnections)
  supervisorShipWorker(::windowWatchdog)
  supervisorShipWorker(::reconnectAutoConnectHosts)
  supervisorShipWorker(::maintainSupervisedRecentShips)
  supervisorShipWorker(::removeRecentsForUnknownHosts)
}

private fun CoroutineScope.supervisorShipWorker(body: KSuspendFunction0<Unit>) {
  launch {
    try {
      body()
    }
    catch (t: Throwable) {
      // Cancellation is rethrown only when this coroutine itself was cancelled. A
      // CancellationException raised while still active is logged like any failure, and the worker
      // then ends without being restarted.
      if (t is CancellationException && !isActive) {
        throw t
      }
      if (WithSupervisorShip.logger.isErrorEnabled) WithSupervisorShip.logger.error(t, "Supervisor worker ${body.name} failed with exception")
    }
  }
}

private suspend fun manageLaunchedShipLifecycle() {
  // Completion handlers launch into lifecycleScope rather than the per-entity coroutine, so the
  // delete can still run after that entity's coroutine ends.
  withCoroutineScope { lifecycleScope ->
    each(LaunchedShipEntity).launchOnEach { launchedShipEntity: LaunchedShipEntity ->
      manageLaunchedShip(launchedShipEntity = launchedShipEntity, lifecycleScope = lifecycleScope)
    }
  }
}

/**
 * Keeps the supervised ship state of every launched ship up to date.
 */
private suspend fun maintainSupervisedShipState() {
  each(LaunchedShipEntity).launchOnEach { launchedShipEntity: LaunchedShipEntity ->
    val supervisorEntity = ShipHostSupervisorEntity.bySupervisorKey(launchedShipEntity.connection.host.supervisorKey).first()

    // Re-evaluated whenever the entities read here change; null results are skipped, and each new
    // value is written to supervisedShipStateAttr.
    queryNotNull {
      supervisedShipDisplayName(launchedShipEntity, supervisorEntity)
    }.collect { newState ->
      change {
        launchedShipEntity[LaunchedShipEntity.supervisedShipStateAttr] = newState
      }
    }
  }
}

private suspend fun maintainSupervisedRecentShips() {
  // Read once from the context before subscribing; every host coroutine shares these values.
  val runningShips = ShipScope.fromContext().ships
  val recentShips: RecentShips = RecentShips.fromContext()
  each(ShipHostEntity).launchOnEach { host: ShipHostEntity ->
    val supervisorKeyOfThisHost: SupervisorKey = host.supervisorKey
    val hostId: SerializedValue = host.hostId
    queryNotNull {
      supervisorEntityForKey(supervisorKeyOfThisHost)
    }.mapNotNull { supervisorEntity ->
      hostDisplayName(supervisorEntity, hostId, host)
    }.matchesFlow()
      // the first emission is the current state, only later changes are propagated
      .drop(1)
      .collectLatest { matches -> matches.forEach { match -> maintainRecentShipsMatch(match, recentShips, supervisorKeyOfThisHost, hostId, runningShips) } }
  }
}

private suspend fun watchIdleConnections() {
  // Only idle-candidate connections get a watcher, and it first waits for status Ready, so
  // connections that are still connecting are never shut down here.
  each(ShipHostConnectionEntity).filter { isIdleConnection(it) }.launchOnEach { connection: ShipHostConnectionEntity ->
    waitFor { connection.isConnected }

    query {
      connection.isIdle
    }.collectLatest { idle ->
      if (idle) {
        // The deletion waits ten seconds inside collectLatest; if a launched ship attaches
        // meanwhile, idle turns false and the pending delete is cancelled.
        shutdownIdleConnection(connection)
      }
    }
  }
}

private suspend fun cleanupDeadConnections() {
  withCoroutineScope { lifecycleScope ->
    each(ShipHostConnectionEntity).collect { connection: ShipHostConnectionEntity ->
      cleanupConnection(lifecycleScope, connection)
    }
  }
}

private suspend fun windowWatchdog() {
  val shipScope = ShipScope.fromContext()
  // waits until a ship other than the supervisor ship is running
  shipScope.ships
    .takeWhile { ships -> ships.keys.all { shipId -> shipId == supervisorShipId } }
    .collect()

  // A conflated channel keeps only the latest count, and trySend never suspends inside the
  // callback; a burst of window changes leaves one pending value.
  val windowQuantitiesChannel = Channel<Int>(Channel.CONFLATED)
  val windowManager = windowManager()
  val subscription = windowManager.subscribeToProperty(WindowManagerPropertyKeys.windows) { windows ->
    windowQuantitiesChannel.trySend(windows.count())
  }
  try {
    // A count of 0 opens a welcome screen; for counts 2, 1, 0 it is launched once, at 0, and a
    // later change cancels a launch still in progress.
    windowQuantitiesChannel.consumeAsFlow().collectLatest { windowQuantity ->
      if (windowQuantity == 0) {
        WithSupervisorShip.logger.warn("No window exists but supervisor was not instructed to create a window or shut down. Creating welcome screen.")
        val shipDescriptor = getDefaultShipDescriptor(coroutineContext)
        launchWelcomeScreen(shipScope, shipDescriptor)
      }
    }
  } finally {
    // The subscription may be null, in which case nothing is cancelled; otherwise it is released
    // on any exit, including cancellation.
    subscription?.second?.cancel()
  }
}

private suspend fun reconnectAutoConnectHosts() {
  coroutineScope {
    // Hosts are read once when the worker starts, so auto-connect hosts added later are not
    // handled here; coroutineScope returns only after every reconnect finishes.
    ShipHostEntity.all().filter { h -> h.autoConnect }.forEach { hostEntity -> launch { reconnectAutoConnectHost(hostEntity) } }
  }
}

private suspend fun removeRecentsForUnknownHosts() {
  // Workspaces without a remote status count as known and are kept, which is why the !! on the
  // next line cannot fail.
  each(RecentWorkspace).filter { recentWorkspace -> recentWorkspace.remoteStatus?.let { isUnknownHost(it) } ?: false }.collect { recentWorkspace ->
    val remoteStatus = recentWorkspace.remoteStatus!!
    WithSupervisorShip.logger.info { "Deleting recent workspace ${recentWorkspace.workspaceId} because host ${remoteStatus.supervisedShipParams.hostId} (${remoteStatus.hostName}) is not known." }
    removeFromRecents(recentWorkspace)
  }
}

internal object WithSupervisorShip {
  val logger = KLoggers.logger(WithSupervisorShip::class)
}

// The launched ship is forgotten once its ship handle ends.
private fun manageLaunchedShip(launchedShipEntity: LaunchedShipEntity, lifecycleScope: CoroutineScope) {
  // The handler runs on normal completion, failure or cancellation; because it cannot suspend, it
  // launches the database change instead.
  launchedShipEntity.shipHandle.job.invokeOnCompletion {
    lifecycleScope.launch {
      change {
        // The exists check skips the delete when the entity is already gone.
        if (launchedShipEntity.exists()) delete(launchedShipEntity)
      }
    }
  }
}

private val ShipHostConnectionEntity.isConnected: Boolean get() = status == HostConnectionStatus.Ready

/**
 * A connection is idle when no LaunchedShipEntity references it through its connection attribute.
 */
private val ShipHostConnectionEntity.isIdle: Boolean get() = entities(LaunchedShipEntity.connection, this).isEmpty()

private suspend fun shutdownIdleConnection(connection: ShipHostConnectionEntity) {
  // Ten-second grace period before an idle connection is removed.
  delay(10.seconds)
  change {
    // The connection may already have been deleted during the delay.
    if (connection.exists()) delete(connection)
  }
}

private suspend fun reconnectAutoConnectHost(hostEntity: ShipHostEntity) {
  val supervisorEntity = ShipHostSupervisorEntity.bySupervisorKey(hostEntity.supervisorKey).first()
  // Throws if no Rete is present in the coroutine context.
  hostEntity.connect(supervisorEntity, coroutineContext[Rete]!!)
}

/**
 * For example, with hosts A and B under key K and a recorded hostId C, no host matches, so the
 * result is true and the recent workspace is removed.
 */
private fun isUnknownHost(remoteStatus: WorkspaceRemoteStatus): Boolean =
  ShipHostEntity.bySupervisorKey(SupervisorKey(remoteStatus.supervisedShipParams.supervisorKey)).none { host ->
    host.hostId == remoteStatus.supervisedShipParams.hostId
  }
