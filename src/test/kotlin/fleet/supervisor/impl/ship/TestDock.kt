/*
 * Provides the harness that the tests in this package share. dockTest resets the store, runs an
 * optional setup and starts the dock with a frontend ship. It then loads a plug-in that
 * contributes a TestSupervisor as a background supervisor and runs the body, with the dock part
 * bounded to 30 seconds. TestSupervisor records each host it supervises and lets a test replace
 * what supervision does. TestShips launches ships as local workspaces whose single root is the
 * ship params.
 */
package fleet.supervisor.impl.ship

import fleet.bundles.PluginName
import fleet.dock.api.InProcessShip
import fleet.dock.api.Ship
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.api.SupervisorShip
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.empty
import fleet.dock.connectors.withShip
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.rete.Query
import fleet.kernel.resetStore
import fleet.supervisor.api.ShipHostSupervisor
import fleet.supervisor.api.ShipsHost
import fleet.supervisor.api.SuperviseHostScope
import fleet.supervisor.api.SupervisorKey
import fleet.supervisor.api.backgroundShipHostSupervisor
import fleet.supervisor.example.withDock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.serializer
import kotlin.time.Duration.Companion.seconds

/**
 * The callback a supervisor calls to hand over a host's ships, together with the scope they belong
 * to.
 */
typealias HostShips = suspend (CoroutineScope, ShipsHost<String>) -> Unit

// A supervisor whose hosts are run by the test: by default it hands over TestShips at once.
class TestSupervisor(key: String = "test", override val disconnectAfterLastShip: Boolean = false) : ShipHostSupervisor<String, String, String> {
  /**
   * Host ids, host params and ship params are all plain strings.
   */
  override val key = SupervisorKey(key)
  override val hostIdSerializer = String.serializer()
  override val hostParamsSerializer = String.serializer()
  override val shipParamsSerializer = String.serializer()
  /**
   * Runs as the supervise body with the scope as receiver; a test can report statuses or fail the
   * host here, and the default hands TestShips to hostShips at once.
   */
  var onSupervise: suspend SuperviseHostScope.(hostId: String, hostShips: HostShips) -> Unit = { _, hostShips -> hostShips(this, TestShips()) }
  /**
   * Host ids in the order supervise was called, one entry per connection.
   */
  val supervised = mutableListOf<String>()

  override suspend fun SuperviseHostScope.supervise(hostId: String, hostParams: Query<String>, hostShips: HostShips) {
    // Recorded before onSupervise runs, so a connection counts even when the callback does
    // nothing.
    supervised += hostId
    onSupervise(hostId, hostShips)
  }
}

// Ships are local workspaces of the stand-in dock whose root is the ship params; "fail" makes launching fail.
class TestShips : ShipsHost<String> {
  override suspend fun launchShip(scope: LaunchShipScopeImpl, windowId: Long?, shipId: ShipId, params: String,
                                  cc: suspend CoroutineScope.(ShipHandle) -> Unit) {
    // The failing params throw IllegalStateException before any ship is started.
    check(params != "fail") { "launch failed" }
    val shipScope = ShipScope.fromContext()
    withShip(shipScope, shipScope.defaultShipDescriptor, LocalWorkspaceParams.type, LocalWorkspaceParams.serializer(),
             LocalWorkspaceParams(listOf(params).filter { it.isNotEmpty() }), TransientShipParameters.empty(), shipId) { _, _, handle -> cc(handle) }
  }

  override suspend fun emptyWorkspaceParams() = ""
  /**
   * Drops every trailing slash: "/work/a/" gives "/work/a", and "/" gives the empty string.
   */
  override suspend fun canonicalPath(directory: String) = directory.trimEnd('/')
  override suspend fun shipParams(path: String) = path
}

/** Starts the dock as the example does, loads a plug-in with [supervisor], and runs [body] with the supervisor ship. */
fun dockTest(supervisor: TestSupervisor = TestSupervisor(),
             frontendShip: Ship = InProcessShip(emptyMap(), ShipState()),
             before: suspend () -> Unit = {},
             body: suspend CoroutineScope.(SupervisorShip) -> Unit) = runBlocking {
  // Cleared before before() runs, so whatever the setup creates survives into the dock.
  resetStore()
  before()
  // before() runs outside this timeout.
  withTimeout(30.seconds) {
    withDock(frontendShip = frontendShip) { ship ->
      loadPlugin(PluginName("test"), object : Plugin {
        override fun ContributionScope.load() = backgroundShipHostSupervisor(supervisor)
      })
      body(ship)
    }
  }
}
