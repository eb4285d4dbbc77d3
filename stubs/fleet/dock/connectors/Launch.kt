// Stand-in of the host platform: the dock launches ships in this process (no remote process) and records them.
package fleet.dock.connectors

import fleet.common.SessionCode
import fleet.common.plugins.currentShipVersion
import fleet.dock.api.InProcessShip
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.api.SupervisorShip
import fleet.dock.api.TransientShipParameters
import fleet.net.HttpClientApi
import fleet.util.UID
import fleet.util.serialization.defaultJson
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import java.util.UUID
import kotlin.coroutines.CoroutineContext

fun getDefaultShipDescriptor(context: CoroutineContext): ShipDescriptor = ShipScope.fromContext(context).defaultShipDescriptor

/** Starts a ship for [params], or gives the running one with the same id (focused); the bool tells if it is new. */
private fun <T> ShipScope.startShip(
  shipDescriptor: ShipDescriptor, connector: String, serializer: KSerializer<T>, params: T,
  transientShipParameters: TransientShipParameters, preferredShipId: ShipId?,
): Pair<ShipHandle, Boolean> {
  val shipId = preferredShipId ?: getShipId(transientShipParameters) ?: ShipId(UUID.randomUUID().toString())
  ships.value[shipId]?.let { running ->
    running.handle.shipIfCompleted()?.perform("focus")
    return running.handle to false
  }
  val previous = recentShips.state.value[shipId]
  val state = when (params) {
    is LocalWorkspaceParams -> ShipState(workspace = shipId.id, rootPaths = params.roots)
    is ConnectToRemoteWorkspace.Direct -> ShipState(workspace = params.workspaceId)
    is ConnectToRemoteWorkspace.Lobby -> ShipState(workspace = params.id)
    else -> ShipState()
  }.let { it.copy(supervisorState = it.supervisorState ?: previous?.shipState?.supervisorState) }
  val meta = buildMap<String, Any> {
    put("connector", connector)
    put("params", defaultJson.encodeToString(serializer, params))
    getWindowIdToReuse(transientShipParameters)?.let { put("windowId", it) }
  }
  val ship = InProcessShip(meta, state)
  val handle = ShipHandle(shipId, CompletableDeferred<Ship>(ship))
  register(shipId, RunningShipInfo(if (params is LocalWorkspaceParams) LOCAL_SHIP_TYPE else REMOTE_SHIP_TYPE, shipDescriptor, handle))
  recentShips.add(shipId, previous?.copy(shipState = state, lastOpened = System.currentTimeMillis()) ?: RecentShipInfo(state))
  scope.launch {
    val follow = launch { ship.state.collect { s -> recentShips.update(shipId) { it.copy(shipState = s) } } }
    try {
      ship.closed.await()
    }
    finally {
      follow.cancel()
      unregister(shipId)
    }
  }
  return handle to true
}

fun <T> launchShip(
  shipScope: ShipScope,
  shipDescriptor: ShipDescriptor,
  connector: String,
  serializer: KSerializer<T>,
  params: T,
  transientShipParameters: TransientShipParameters,
  preferredShipId: ShipId? = null,
): Deferred<ShipHandle> =
  CompletableDeferred(shipScope.startShip(shipDescriptor, connector, serializer, params, transientShipParameters, preferredShipId).first)

/** Runs [body] while the ship lives; a ship this call started is closed when [body] ends. */
suspend fun <T, R> withShip(
  shipScope: ShipScope,
  shipDescriptor: ShipDescriptor,
  connector: String,
  serializer: KSerializer<T>,
  params: T,
  transientShipParameters: TransientShipParameters,
  preferredShipId: ShipId? = null,
  body: suspend CoroutineScope.(ShipId, ShipDescriptor, ShipHandle) -> R,
): R {
  val (handle, isNew) = shipScope.startShip(shipDescriptor, connector, serializer, params, transientShipParameters, preferredShipId)
  try {
    return coroutineScope {
      // the body ends when the ship closes
      val closing = (handle.shipIfCompleted() as? InProcessShip)?.let { ship -> launch { ship.closed.await(); this@coroutineScope.cancel("ship closed") } }
      try { body(handle.shipId, shipDescriptor, handle) } finally { closing?.cancel() }
    }
  }
  finally {
    if (isNew) handle.shipIfCompleted()?.perform("close")
  }
}

/** Asks the supervisor ship running in [shipScope] to show the welcome screen. */
suspend fun launchWelcomeScreen(shipScope: ShipScope, shipDescriptor: ShipDescriptor, params: WelcomeScreenParams = WelcomeScreenParams()) {
  val supervisor = shipScope.ships.value[supervisorShipId]?.handle?.await() as? SupervisorShip
                   ?: error("No supervisor ship of version ${shipDescriptor.version} runs in this dock")
  supervisor.showWelcomeScreen(params.toMap()).await()
}

fun findShips(shipScope: ShipScope, workspaceId: UID): Map<ShipId, RunningShipInfo> =
  shipScope.ships.value.filterValues { it.handle.shipIfCompleted()?.state?.value?.workspaceId == workspaceId.id }

/** The ship showing the workspace, or null when none runs. */
suspend fun awaitFrontend(shipScope: ShipScope, workspaceId: UID): Ship? =
  findShips(shipScope, workspaceId).values.firstOrNull()?.handle?.await()

suspend fun Ship.focus() {
  perform("focus").await()
}

/** The collaboration server is not rebuilt: the descriptor comes from the reference; null when it cannot be read. */
@Suppress("UNUSED_PARAMETER")
suspend fun shipDescriptorFromLobby(httpClient: HttpClientApi, sessionCode: SessionCode, lobbyId: String): ShipDescriptor? {
  val readable = Regex("[A-Za-z0-9._-]+")
  if (!readable.matches(sessionCode.value) || !readable.matches(lobbyId)) return null
  return ShipDescriptor(currentShipVersion().version, meta = mapOf("lobby" to lobbyId, "session" to sessionCode.value))
}
