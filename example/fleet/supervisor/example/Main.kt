/*
 * Drives the supervisor ship from a console. main starts the dock through withDock, then reads
 * stdin line by line, splits each line into words and passes them to command until quit or the end
 * of input. The launcher supervisor runs each host's command through sh -c, reads its stdout as a
 * flow of lines and parses that into connection details. On success it hands the host's ships to
 * LauncherShips, which connect straight to the workspace those details name. printStatus reads
 * hosts, launched, recent and running ships and downloads back from the database and the dock's
 * context.
 */
package fleet.supervisor.example

import fleet.api.WorkspaceId
import fleet.api.topology.HostId
import fleet.api.topology.Provider
import fleet.api.topology.ProviderId
import fleet.api.topology.Route
import fleet.api.topology.ServiceDescription
import fleet.bundles.PluginName
import fleet.common.plugins.currentShipVersion
import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.InProcessShip
import fleet.dock.api.LaunchShipProblem
import fleet.dock.api.LocalStorage
import fleet.dock.api.OpenSupervisorShip
import fleet.dock.api.RecentShips
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.Ship
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.api.SupervisorHostInfo
import fleet.dock.api.SupervisorShip
import fleet.dock.connectors.LocalSettings
import fleet.dock.connectors.SupervisedShipState
import fleet.dock.connectors.WelcomeScreenParams
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.connectors.supervisedShipState
import fleet.dock.connectors.supervisorShipId
import fleet.frontend.fsd.OpenDialogEntity
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.WindowEntity
import fleet.frontend.workspace.followRecentShips
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.rete.Query
import fleet.kernel.rete.first
import fleet.kernel.waitForNotNull
import fleet.kernel.withKernel
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.rpc.core.WorkspaceServer
import fleet.rpc.core.WorkspaceServers
import fleet.supervisor.SupervisorPlugin
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.ShipHostSupervisor
import fleet.supervisor.api.ShipHostSupervisorPriority
import fleet.supervisor.api.ShipsHost
import fleet.supervisor.api.SuperviseHostScope
import fleet.supervisor.api.SupervisorKey
import fleet.supervisor.api.shipHostSupervisor
import fleet.supervisor.api.util.LauncherSuccess
import fleet.supervisor.api.util.RemoteFsdEndpointsEntity
import fleet.supervisor.api.util.directConnectToWorkspace
import fleet.supervisor.api.util.processLauncherOutput
import fleet.supervisor.impl.output.BackendProgressEntity
import fleet.supervisor.impl.ship.LaunchShipScopeImpl
import fleet.supervisor.impl.ship.LaunchedShipEntity
import fleet.supervisor.impl.ship.failure
import fleet.supervisor.impl.ship.hostDisplayName
import fleet.supervisor.impl.ship.supervisorEntityForKey
import fleet.supervisor.impl.ship.withSupervisorShip
import fleet.themes.DefaultTheme
import fleet.util.Either
import fleet.util.UID
import fleet.util.serialization.defaultJson
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File
import java.net.URI
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import noria.standin.UiDriver

// The host's part: boots the stand-in kernel and dock, loads the supervisor plug-in and a plug-in whose supervisor
// runs hosts as launcher commands on this machine, then passes the dock's requests typed on stdin to the supervisor ship.

@Serializable
data class LauncherHost(val name: String, val command: String)

/**
 * A null path asks for an empty workspace, as emptyWorkspaceParams gives it.
 */
@Serializable
data class LauncherShip(val path: String?)

/**
 * Host ids are plain strings, the host params carry a shell command, and the ship params carry an
 * optional folder; all three use the generated kotlinx serializers.
 */
object LauncherSupervisor : ShipHostSupervisor<String, LauncherHost, LauncherShip> {
  override val key = SupervisorKey("launcher")
  override val hostIdSerializer = String.serializer()
  override val hostParamsSerializer = LauncherHost.serializer()
  override val shipParamsSerializer = LauncherShip.serializer()
  /**
   * Read from a JVM system property: an absent property, or any value but "true" in any case,
   * gives false.
   */
  override val disconnectAfterLastShip = System.getProperty("launcher.disconnectAfterLastShip").toBoolean()

  override suspend fun SuperviseHostScope.supervise(hostId: String,
                                                    hostParams: Query<LauncherHost>,
                                                    hostShips: suspend (CoroutineScope, ShipsHost<LauncherShip>) -> Unit) {
    // Only the first value of the host params query is used, and sh -c runs the command, so it may
    // contain pipes and quoting.
    val process = ProcessBuilder("sh", "-c", hostParams.first().command).start()
    // The process is destroyed however supervise ends: after hostShips returns, after fail, or on
    // cancellation.
    try {
      // A value carries the connection details the launcher printed. An error carries its error
      // lines and its output, which are joined one per line as the failure's description.
      when (val result = processLauncherOutput(stdoutLines(process))) {
        is Either.Value -> hostShips(this, LauncherShips(result.value))
        is Either.Error -> fail("The launcher of $hostId gave no connection details",
                                (result.error.errors + result.error.output).joinToString("\n"))
      }
    }
    finally {
      process.destroy()
    }
  }
}

// A separate reader thread, so that leaving the flow never waits for the launcher's next line.
private fun stdoutLines(process: Process): Flow<String> = callbackFlow {
  // A daemon thread, so a launcher that never closes its stdout does not keep the JVM alive.
  thread(isDaemon = true) {
    process.inputStream.bufferedReader().forEachLine { trySendBlocking(it) }
    // Closing the channel at the end of the stream ends the flow for its collector.
    channel.close()
  }
  // Keeps the producer open until the channel is closed or the collector stops.
  awaitClose()
}

/**
 * Each ship opens a direct connection to the workspace at the host and port the launcher printed;
 * an absent secret is sent as an empty string.
 */
private class LauncherShips(private val details: LauncherSuccess) : ShipsHost<LauncherShip> {
  /**
   * The workspace id is parsed from the ship id's string, so the ship id has to be in the format
   * WorkspaceId.fromString accepts.
   */
  override suspend fun launchShip(scope: LaunchShipScopeImpl, windowId: Long?, shipId: ShipId, params: LauncherShip,
                                  cc: suspend CoroutineScope.(ShipHandle) -> Unit) =
    directConnectToWorkspace(details.host, details.port, details.secret ?: "", shipId, getDefaultShipDescriptor(currentCoroutineContext()),
                             windowId, WorkspaceId.fromString(shipId.id), isAdHoc = false) { handle ->
      // as the workspace at the other end would, the ship reports the opened folder as its root
      params.path?.let { path -> (handle.await() as InProcessShip).state.update { it.copy(rootPaths = listOf(path)) } }
      // cc gets the handle only after the root path is set, so it already sees the opened folder.
      cc(handle)
    }

  /**
   * No folder, so the ship opens as an empty workspace.
   */
  override suspend fun emptyWorkspaceParams() = LauncherShip(null)
  /**
   * java.io.File resolves symbolic links and . or .. segments, so two spellings of one folder give
   * the same path.
   */
  override suspend fun canonicalPath(directory: String): String = File(directory).canonicalPath
  override suspend fun shipParams(path: String) = LauncherShip(path)
}

/**
 * withDock loads this under the name launcher. It contributes the launcher supervisor with local
 * priority, the terminal icon and its connection forms.
 */
class LauncherPlugin : Plugin {
  override fun ContributionScope.load() {
    shipHostSupervisor(LauncherSupervisor) {
      name = "Launcher"
      icon = IconKeys.terminal
      priority = ShipHostSupervisorPriority.Local
      connectionForms()
      hostRenderer {
        // Example: a host with id h1 and name Dev shows as "Dev (h1)", and as "Dev" where the
        // short name is used.
        displayName { hostId, host -> "${host.name} ($hostId)" }
        shortDisplayName { _, host -> host.name }
      }
    }
  }
}

/** Runs [body] with the supervisor ship, as the dock starts it: kernel, context elements, plug-ins, withSupervisorShip. */
suspend fun withDock(dockExit: DockExit = DockExit(),
                     frontendShip: Ship = InProcessShip(emptyMap(), ShipState()),
                     body: suspend CoroutineScope.(SupervisorShip) -> Unit) = withContext(Dispatchers.Default) {
  val recentShips = RecentShips()
  // One descriptor, built from the running version, serves both the ship scope and the supervisor
  // ship's registration.
  val descriptor = ShipDescriptor(currentShipVersion().version)
  val shipScope = ShipScope(this, recentShips, descriptor)
  // Elements put in the kernel's context, such as the recent ships and ship scope, are what
  // printStatus and command later find through fromContext.
  withKernel(shipScope + recentShips + LocalStorage() + DockPaths(emptyMap()) + SelectedThemeState() + dockExit + HttpClientApi()) {
    // Follows the recent ships while the body runs, and is cancelled once the supervisor ship's
    // block returns.
    val frontend = launch { followRecentShips() }
    loadPlugin(PluginName("fleet.supervisor"), SupervisorPlugin())
    loadPlugin(PluginName("launcher"), LauncherPlugin())
    withSupervisorShip(frontendShip, DefaultTheme("dark"), CompletableDeferred(LocalSettings()), FusApi.process) { ship ->
      shipScope.register(supervisorShipId, RunningShipInfo("supervisor", descriptor, ShipHandle(supervisorShipId, CompletableDeferred(ship))))
      body(ship as SupervisorShip)
    }
    frontend.cancel()
  }
  // Cancels anything still running in this scope, such as launched answers or fsd servers, so that
  // withContext can return once the body does.
  coroutineContext.cancelChildren()
}

/**
 * Whether the user is new comes from a system property and stays in the coroutine context for the
 * whole run.
 */
fun main(): Unit = runBlocking(fleet.dock.connectors.IsNewUser(System.getProperty("fleet.new.user").toBoolean())) {
  val dockExit = DockExit()
  // Waits for the dock's exit code, prints it and exits with it; this can end the process while
  // the input loop still runs.
  launch { exitProcess(dockExit.exitCode.await().also { println("dock exits with $it") }) }
  withDock(dockExit) { ship ->
    while (true) {
      // The blocking read runs on the IO dispatcher, and the end of input breaks the loop.
      // Example: "  launch h1 -  " becomes the words launch, h1 and -.
      val words = (withContext(Dispatchers.IO) { readlnOrNull() } ?: break).trim().split(Regex("\\s+"))
      // A blank line splits into a single empty word and is skipped.
      if (words.first().isEmpty()) continue
      try {
        // command returns false only for quit. Any exception, such as a missing argument's index
        // error, is printed and the loop reads on.
        if (!command(ship, words.first(), words.drop(1))) break
      }
      catch (e: Exception) {
        println("error: ${e.message}")
      }
    }
  }
  // Reached on quit or at the end of input; the exit is explicit because the exit-code watcher
  // above still keeps runBlocking waiting.
  exitProcess(0)
}

/**
 * Encodes the text as a JSON string literal, the form the host id takes inside SupervisorHostInfo;
 * h1 becomes "h1" with its quotes.
 */
private fun json(value: String) = Json.encodeToString(String.serializer(), value)

// One line of input: a request of the dock to the supervisor ship, or `status`. Answers that wait for a person print when they come.
private suspend fun CoroutineScope.command(ship: SupervisorShip, verb: String, args: List<String>): Boolean {
  // Prints from its own coroutine, so answers that wait for a person do not hold up the input
  // loop. A ShipHandle prints as its ship id, any other value through toString, and a failure as
  // its message.
  fun answer(what: String, deferred: Deferred<Any>) = launch {
    println("$what: " + runCatching { deferred.await() }.fold({ (it as? ShipHandle)?.shipId?.id ?: "$it" }, { "failed: ${it.message}" }))
  }
  // Arguments are read by position. welcome, uri and closeship wait for their result inside the
  // loop, while launch, problem, license and perform print later through answer.
  when (verb) {
    "welcome" -> ship.showWelcomeScreen(if (args.firstOrNull() == "new") WelcomeScreenParams(forceNewWindow = true).toMap() else emptyMap()).await()
      .also { println("windows: ${WindowEntity.all().map { it.id }}") }
    // launch HOST FOLDER|- [COMMAND...]: a command makes the params of a host not known yet
    "launch" -> answer("launched", ship.launchSupervisedShip(
      SupervisorHostInfo("launcher", "launcher", json(args[0]),
                         args.drop(2).takeIf { it.isNotEmpty() }?.let { Json.encodeToString(LauncherHost.serializer(), LauncherHost(args[0], it.joinToString(" "))) }),
      if (args[1] == "-") OpenSupervisorShip.Empty else OpenSupervisorShip.Dir(args[1]), emptyMap()))
    // problem Unverified|Expired|Incompatible SHIP_ID [KEY=VALUE...]: signature= signs the descriptor, the other
    // pairs are its meta and the problem's (buildDate, expirationDate, currentApiVersion, requiredApiVersion)
    "problem" -> {
      // Each word is split at its first '='; a word without '=' maps to itself, and a repeated key
      // keeps its last value. Example: signature=abc buildDate=x gives signature to abc and
      // buildDate to x.
      val meta = args.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }
      // The problem name must match an enum constant exactly. The descriptor gets the signature
      // and the other pairs as its meta, while the problem receives all pairs, signature included.
      answer("problem answered", ship.handleLaunchShipProblem(
        LaunchShipProblem.valueOf(args[0]), ShipId(args[1]), ShipDescriptor(currentShipVersion().version, meta["signature"], meta - "signature"), meta))
    }
    "license" -> answer("license accepted", ship.showLicenseAgreement())
    // uri URL: the URL as the dock receives it, e.g. fleet://open?ship_id=ID
    "uri" -> URI(args[0]).let { uri ->
      ship.handleUri(uri.authority.orEmpty(), uri.path.orEmpty(), uri.query.orEmpty().split('&').filter { it.isNotEmpty() }.associate { it.substringBefore('=') to it.substringAfter('=') })
    }.await().also { println("uri handled") }
    // closeship SHIP_ID: its user closes the workspace's window
    "closeship" -> (ShipScope.fromContext().ships.value[ShipId(args[0])] ?: error("no ship ${args[0]} runs")).handle.await().perform("close").await()
    "perform" -> answer("performed ${args[0]}", ship.perform(args[0], emptyMap()))
    "status" -> printStatus()
    // fsd ADDRESS SECRET: a workspace server on this machine serving files there, and an endpoints holder for it
    "fsd" -> {
      // A single provider on localhost, routed as fsd, that offers FsApi under the service name
      // fs.
      val files = Provider(Route("fsd"), HostId("localhost"), HostId("localhost"), "files", capabilities = mapOf("fleet.fs.FsApi" to ServiceDescription("fs")))
      // Serves in the background under a fresh random provider id, using the address and secret
      // given on the line.
      launch { WorkspaceServers.serve(WorkspaceServer(args[0], args[1], MutableStateFlow(mapOf(ProviderId(UID.random()) to files)))) }
      // Stores the address and secret in a new entity whose endpoints list is waited for below.
      val holder = change { RemoteFsdEndpointsEntity.new { it[RemoteFsdEndpointsEntity.AddressAttr] = args[0]; it[RemoteFsdEndpointsEntity.SecretAttr] = args[1] } }
      // Waits up to five seconds for a non-empty endpoints list and prints its route ids, or
      // prints null on timeout.
      println("fsd endpoints: " + withTimeoutOrNull(5.seconds) { waitForNotNull { holder.endpoints.takeIf { it.isNotEmpty() }?.map { it.route.id } } })
    }
    // A user's actions on the windows: WINDOW is a window's name or its number in `windows`.
    "windows" -> UiDriver.windows().forEachIndexed { i, w -> println("$i ${w.name}") }
    "render" -> println(UiDriver.render(UiDriver.window(args.getOrElse(0) { "0" })))
    "click" -> UiDriver.click(UiDriver.window(args[0]), args.drop(1).joinToString(" "))
    // type WINDOW LABEL = TEXT
    "type" -> args.drop(1).joinToString(" ").let { UiDriver.type(UiDriver.window(args[0]), it.substringBefore(" = "), it.substringAfter(" = ", "")) }
    "trigger" -> UiDriver.trigger(UiDriver.window(args[0]), args.drop(1).joinToString(" "))
    "close" -> UiDriver.close(UiDriver.window(args[0]))
    // jumplist [TITLE]: the window manager's dock menu, or the user's removal of its item TITLE
    "jumplist" -> if (args.isEmpty()) println(UiDriver.jumpList()) else UiDriver.removeFromJumpList(args.joinToString(" "))
    // pick PATH | cancel: answers the open dialog a window shows
    "pick", "cancel" -> (OpenDialogEntity.all().firstOrNull() ?: error("no open dialog")).run { if (verb == "pick") pick(args.joinToString(" ")) else cancel() }
    "quit" -> return false
    else -> println("unknown command $verb")
  }
  // Every verb but quit keeps the loop going, unknown verbs and failed ones included.
  return true
}

/**
 * Prints four sections and then any download progress, each read from the database or from the
 * dock's context.
 */
private suspend fun printStatus() {
  println("hosts:")
  ShipHostEntity.all().forEach { host ->
    val name = supervisorEntityForKey(host.supervisorKey)?.let { hostDisplayName(it, host.hostId, host) }
    val failure = host.failure?.let { "failed: ${it.reason}: ${it.description}" }
    // A failure is shown in place of the connection status, and a host with neither prints as
    // disconnected.
    println("  ${host.supervisorKey}/${host.hostId} '$name' ${failure ?: host.connection?.status ?: "disconnected"}")
  }
  println("launched ships:")
  LaunchedShipEntity.all().forEach {
    // The supervisor state is kept as a JSON string and is decoded here only to print its
    // availability.
    println("  ${it.shipParams} on ${it.connection.host.hostId}: ${defaultJson.decodeFromString(SupervisedShipState.serializer(), it.supervisorStateFlow.value).availability}")
  }
  println("recent ships:")
  RecentShips.fromContext().state.value.forEach { (id, info) ->
    println("  ${id.id} ${info.shipState.rootPaths} ${info.shipState.supervisedShipState?.let { "${it.hostDisplayName} ${it.availability}" } ?: ""}")
  }
  println("running ships:")
  // A ship is marked focused when its in-process ship has had focus performed; a ship whose handle
  // is not yet completed, or is not in-process, gets no mark.
  ShipScope.fromContext().ships.value.forEach { (id, info) ->
    println("  ${id.id} ${info.shipType}" + if ((info.handle.shipIfCompleted() as? InProcessShip)?.performed?.value?.contains("focus") == true) " focused" else "")
  }
  // A completed ratio that is not known prints as nothing.
  BackendProgressEntity.all().forEach { println("download: ${it.progress.title} ${it.progress.state} ${it.progress.completedRatio ?: ""}") }
}
