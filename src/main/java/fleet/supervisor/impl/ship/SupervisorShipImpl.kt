/*
 * Implements the supervisor ship by taking metadata, state and unhandled commands from a frontend
 * ship, and by running each supervisor command as a job on commandsScope that returns a Deferred.
 * Launching a supervised ship follows a fixed order. It resolves the supervisor entity, loading
 * its plugin if needed, then finds or registers the host. It may show a welcome screen window,
 * then connects the host and launches through the connection. Welcome screens reuse an existing
 * window or open a new one inside a change transaction, which also records the startup type and
 * any navigation request. License prompts and launch problems are passed to DockUi once
 * dockUiDeferred completes.
 */
package fleet.supervisor.impl.ship

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.bundles.PluginName
import fleet.dock.api.DockExit
import fleet.dock.api.LaunchShipProblem
import fleet.dock.api.OpenSupervisorShip
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipState
import fleet.dock.api.SupervisorHostInfo
import fleet.dock.api.SupervisorShip
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.WelcomeScreenNavigationParams
import fleet.dock.connectors.WelcomeScreenParams
import fleet.dock.connectors.getShipId
import fleet.dock.connectors.getWindowIdToReuse
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.bringWindowToFront
import fleet.frontend.layout.lastFocusedWindowOrNull
import fleet.frontend.layout.newWindow
import fleet.frontend.reporting.PerformanceReports
import fleet.frontend.workspace.RecentWorkspace
import fleet.frontend.util.nextWindowSkeleton
import fleet.kernel.change
import fleet.kernel.rete.Rete
import fleet.kernel.rete.first
import fleet.kernel.rete.getOrNull
import fleet.kernel.tryWithEntities
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.SupervisorKey
import fleet.supervisor.impl.dockui.DockUi
import fleet.supervisor.impl.welcomescreen.host.toWelcomeScreenItemKey
import fleet.supervisor.impl.welcomescreen.workspaces.recents.openWorkspace
import fleet.util.openmap.SerializedValue
import fleet.supervisor.impl.welcomescreen.requestWelcomeScreenNavigation
import fleet.util.logging.KLoggers
import fleet.util.serialization.defaultJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import noria.windowManagement.extensions.windowManager

class SupervisorShipImpl(
  internal val commandsScope: CoroutineScope,
  private val frontendShip: Ship,
  internal val dockUiDeferred: Deferred<DockUi>
) : SupervisorShip {

  override val meta: Map<String, Any> get() = frontendShip.meta

  override val state: StateFlow<ShipState> get() = frontendShip.state

  override fun showWelcomeScreen(params: Map<String, Any?>): Deferred<Unit> = commandsScope.async {
    showWelcomeScreenBody(params = params, supervisor = this@SupervisorShipImpl)
  }

  override fun launchSupervisedShip(
    hostInfo: SupervisorHostInfo,
    params: OpenSupervisorShip,
    transientShipParameters: Map<String, Any?>,
  ): Deferred<ShipHandle> {
    // Read synchronously from the transient parameters before the async job starts, so the job
    // captures a fixed value.
    val windowIdToReuse = getWindowIdToReuse(transientShipParameters)
    logger.info("starting to launch a supervised ship")

    return commandsScope.async {
      val supervisorEntity = loadShipHostSupervisor(SupervisorKey(hostInfo.supervisorKey), hostInfo.supervisorBundle)
      // The host id can only be decoded after the supervisor entity exists, because the serializer
      // comes from that supervisor.
      val hostId = defaultJson.decodeFromString(supervisorEntity.supervisor.hostIdSerializer, hostInfo.serializedHostId)

      // Matches an existing host by re-serializing the decoded id with the same serializer and
      // comparing it with each stored hostId.
      val hostEntity = entities(ShipHostEntity.supervisor, supervisorEntity.key).firstOrNull {
        it.hostId == SerializedValue.fromDeserializedValue(hostId, supervisorEntity.supervisor.hostIdSerializer)
      } ?: run {
        // Registering an unknown host requires host params. Without them the IllegalStateException
        // fails the returned Deferred rather than the caller.
        val hostParams = hostInfo.serializedHostParams?.let {
          defaultJson.decodeFromString(supervisorEntity.supervisor.hostParamsSerializer, it)
        } ?: throw IllegalStateException("Received no host params for unknown host $hostId of supervisor ${hostInfo.supervisorKey}")
        supervisorEntity.supervisor.registerHost(hostId, hostParams)
      }

      // The window is used only when exactly one WindowEntity has that id. Zero or several matches
      // give null.
      val sourceWindow = windowIdToReuse?.let { windowId ->
        entities(WindowEntity.idAttr, windowId).singleOrNull()
      }
      // A welcome screen is shown only when no reusable window was found, the host has no
      // connection yet and the host maps to a welcome screen item key. The window it returns
      // becomes the launch target.
      val sourceWindowToRun = sourceWindow ?: run {
        if (hostEntity.connection == null) {
          val welcomeScreenItemKey = hostEntity.toWelcomeScreenItemKey()
          if (welcomeScreenItemKey != null)
            showWelcomeScreen(WelcomeScreenParams(navigationParams = WelcomeScreenNavigationParams(welcomeScreenItemKey),
                                                  windowIdToReuse = windowIdToReuse))
          else
            null
        }
        else
          null
      }
      // Rete must be present in the commands scope's context, or the `!!` throws and fails the
      // launch.
      val hostConnectionEntity = hostEntity.connect(supervisorEntity, commandsScope.coroutineContext[Rete]!!)
      val windowId = if (sourceWindowToRun != null) {
        // tryWithEntities covers the window having been removed since it was shown. In that case
        // the original windowIdToReuse is used instead.
        tryWithEntities(sourceWindowToRun) { sourceWindowToRun.id }.getOrNull() ?: windowIdToReuse
      }
      else {
        windowIdToReuse
      }

      logger.info("launching the ship!")
      // Only Dir params supply a directory and only Params supply decoded ship params. Any other
      // kind passes null for both.
      hostConnectionEntity.launchShip(commandsScope, windowId, (params as? OpenSupervisorShip.Dir)?.directory,
                                      (params as? OpenSupervisorShip.Params)?.serializedParams?.let {
                                        defaultJson.decodeFromString(supervisorEntity.supervisor.shipParamsSerializer, it)
                                      }, getShipId(transientShipParameters))
    }
  }

  override fun handleUri(authority: String, path: String, queryParams: Map<String, String>): Deferred<Unit> = commandsScope.async {
    handleUriBody(authority, path, queryParams)
  }

  override fun showLicenseAgreement(): Deferred<Boolean> = commandsScope.async {
    dockUiDeferred.await().showLicenseAgreement()
  }

  override fun handleLaunchShipProblem(
    kind: LaunchShipProblem,
    shipId: ShipId,
    shipDescriptor: ShipDescriptor,
    meta: Map<String, Any?>,
  ): Deferred<Any> = commandsScope.async {
    handleLaunchShipProblemBody(kind, this@SupervisorShipImpl, shipId, shipDescriptor, meta)
  }

  /**
   * "openFiles" throws at call time instead of returning a failed Deferred. "closeIfHidden" quits
   * the dock with exit code 0 only when no WindowEntity exists, and otherwise completes with Unit.
   */
  @Suppress("DuplicatedCode")
  override fun perform(command: String, params: Map<String, Any?>): Deferred<Any> = when (command) {
    "openFiles" -> error("supervisor cannot open files")
    "closeIfHidden" -> {
      commandsScope.async {
        if (WindowEntity.all().isEmpty()) {
          DockExit.fromContext().quit(0)
        }
      }
    }
    else -> frontendShip.perform(command, params)
  }

  internal suspend fun showWelcomeScreen(welcomeScreenParams: WelcomeScreenParams?): WindowEntity? {
    // Read before the transaction so the count is passed into the change block as a plain value.
    val runningShipsCount = PerformanceReports.runningShipsCount().toInt()
    // prefers the window with the requested id, otherwise takes any open window
    val windowToReuse = WindowEntity.all().maxByOrNull { window -> window.id == welcomeScreenParams?.windowIdToReuse }
    // A new window is created when forceNewWindow is set or when no window exists at all.
    // Otherwise the chosen window is reused.
    return if (welcomeScreenParams?.forceNewWindow == true || windowToReuse == null) {
      logger.info("creating new window for welcome screen")
      val skeleton = welcomeScreenParams?.skeleton
      val skeletonToUse =
        skeleton ?: run {
          logger.info("no skeleton received. computing skeleton based on last focused supervisor window")
          // With no skeleton given and no focused window, the skeleton stays null and newWindow
          // receives null.
          lastFocusedWindowOrNull()?.let { nextWindowSkeleton(it, windowManager()) }
        }
      // The params are copied with the computed skeleton so that the ChangeScope overload creates
      // the window from it.
      change {
        showWelcomeScreen(
          welcomeScreenParams = welcomeScreenParams?.copy(skeleton = skeletonToUse),
          runningShipsCount = runningShipsCount)
      }
    }
    else {
      logger.info("reusing existing window ${windowToReuse.id} for welcome screen")
      change {
        showWelcomeScreen(
          welcomeScreenParams = welcomeScreenParams,
          target = windowToReuse,
          runningShipsCount = runningShipsCount)
      }
      // Runs after the change transaction completes, and only in the reuse branch. A newly created
      // window is returned without this call.
      bringWindowToFront(windowToReuse, windowManager())
      windowToReuse
    }
  }
}

/**
 * Shared file-level logger used by both the class and the helper functions below it.
 */
private val logger = KLoggers.logger(SupervisorShipImpl::class)

private suspend fun showWelcomeScreenBody(params: Map<String, Any?>, supervisor: SupervisorShipImpl) {
  supervisor.showWelcomeScreen(WelcomeScreenParams.fromMap(params))
}

// Creates a window for the welcome screen unless [target] is given, and records why it was shown.
private fun ChangeScope.showWelcomeScreen(welcomeScreenParams: WelcomeScreenParams?,
                                          target: WindowEntity? = null,
                                          runningShipsCount: Int): WindowEntity {
  val window = target ?: newWindow(welcomeScreenParams?.skeleton)
  // Without an openReason the startup is recorded as New, together with the running ship count
  // taken before the change.
  setWelcomeScreenStartupType(window, welcomeScreenParams?.openReason ?: LocalWorkspaceParams.ShipStartReason.New, runningShipsCount)
  // Navigation is requested on the same window only when the params carry navigation params, for
  // example the host's welcome screen item key from a launch.
  welcomeScreenParams?.navigationParams?.let { requestWelcomeScreenNavigation(window, it) }
  return window
}

// The supervisor's plugin is loaded when no supervisor is registered under the key yet.
private suspend fun loadShipHostSupervisor(key: SupervisorKey, bundle: String): ShipHostSupervisorEntity =
  supervisorEntityForKey(key) ?: run {
    loadSupervisorPlugin(PluginName(bundle))
    // Re-queries by key after loading the plugin and takes the first supervisor entity the query
    // yields.
    ShipHostSupervisorEntity.bySupervisorKey(key).first()
  }

// `open` with the ship_id of a recent ship (a jump list entry's URL) reopens that workspace as the Workspaces pane does.
private suspend fun CoroutineScope.handleUriBody(authority: String, path: String, queryParams: Map<String, String>) {
  // ship_id is honoured only when authority is "open". For example, "open" with ship_id=abc looks
  // up the RecentWorkspace whose shipIdAttr equals ShipId("abc"). Any other authority, or a
  // missing entry, ends in the warning.
  val workspace = queryParams["ship_id"]?.takeIf { authority == "open" }?.let { entity(RecentWorkspace.shipIdAttr, ShipId(it)) }
  if (workspace == null) logger.warn { "the supervisor has no handler for URI $authority/$path $queryParams" }
  else openWorkspace(workspace, windowId = null)
}

private suspend fun handleLaunchShipProblemBody(kind: LaunchShipProblem,
                                                supervisor: SupervisorShipImpl,
                                                shipId: ShipId,
                                                shipDescriptor: ShipDescriptor,
                                                meta: Map<String, Any?>): Any {
  // Suspends until DockUi is available, so problem handling waits for the dock UI to finish
  // initialising.
  val dockUi = supervisor.dockUiDeferred.await()
  return when (kind) {
    LaunchShipProblem.Unverified -> dockUi.processUnverifiedShipDescriptor(shipDescriptor)
    LaunchShipProblem.Expired -> dockUi.handleExpiredShipDescriptor(shipId, shipDescriptor)
    // Versions are taken from meta with toString, so a missing key is passed on as the text
    // "null".
    LaunchShipProblem.Incompatible -> dockUi.handleIncompatibleShipDescriptor(shipId, meta["currentApiVersion"].toString(), meta["requiredApiVersion"].toString())
  }
}
