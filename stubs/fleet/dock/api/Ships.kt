// Stand-in of the host platform: the dock's ships, their handles and the supervisor ship contract.
package fleet.dock.api

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class ShipId(val id: String)

data class ShipDescriptor(val version: String, val signature: String? = null, val meta: Map<String, Any?> = emptyMap())

/** What a ship reports about itself; [supervisorState] is the supervisor's JSON state of a supervised ship. */
data class ShipState(
  val workspace: String? = null,
  val rootPaths: List<String> = emptyList(),
  val supervisorState: String? = null,
)

interface Ship {
  val meta: Map<String, Any>
  val state: StateFlow<ShipState>
  fun perform(command: String, params: Map<String, Any?> = emptyMap()): Deferred<Any>
}

/** Records the commands it performs; "close" ends it, "supervisorState" sets its state from param "state". */
class InProcessShip(override val meta: Map<String, Any>, initialState: ShipState) : Ship {
  override val state: MutableStateFlow<ShipState> = MutableStateFlow(initialState)
  private val log = MutableStateFlow<List<String>>(emptyList())
  val performed: StateFlow<List<String>> get() = log
  internal val closed: CompletableDeferred<Unit> = CompletableDeferred()

  override fun perform(command: String, params: Map<String, Any?>): Deferred<Any> {
    log.update { it + command }
    when (command) {
      "close" -> closed.complete(Unit)
      "supervisorState" -> state.update { it.copy(supervisorState = params["state"] as String?) }
    }
    return CompletableDeferred(Unit)
  }
}

class ShipHandle(val shipId: ShipId, private val ship: Deferred<Ship>) {
  suspend fun await(): Ship = ship.await()

  @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
  fun shipIfCompleted(): Ship? = if (ship.isCompleted && !ship.isCancelled) ship.getCompleted() else null
}

data class RunningShipInfo(val shipType: String, val descriptor: ShipDescriptor, val handle: ShipHandle)

data class RecentShipInfo(val shipState: ShipState, val name: String? = null, val lastOpened: Long = System.currentTimeMillis())

data class WindowSkeleton(val x: Int, val y: Int, val width: Int, val height: Int)

class TransientShipParameters(values: Map<String, Any?>) : Map<String, Any?> by values {
  companion object
}

enum class LaunchShipProblem { Unverified, Expired, Incompatible }

sealed class OpenSupervisorShip {
  data class Dir(val directory: String) : OpenSupervisorShip()
  data class Params(val serializedParams: String) : OpenSupervisorShip()
  data object Empty : OpenSupervisorShip()
}

data class SupervisorHostInfo(
  val supervisorKey: String,
  val supervisorBundle: String,
  val serializedHostId: String,
  val serializedHostParams: String? = null,
)

interface SupervisorShip : Ship {
  fun showWelcomeScreen(params: Map<String, Any?>): Deferred<Unit>
  fun launchSupervisedShip(hostInfo: SupervisorHostInfo, params: OpenSupervisorShip, transientShipParameters: Map<String, Any?>): Deferred<ShipHandle>
  fun handleUri(authority: String, path: String, queryParams: Map<String, String>): Deferred<Unit>
  fun showLicenseAgreement(): Deferred<Boolean>
  fun handleLaunchShipProblem(kind: LaunchShipProblem, shipId: ShipId, shipDescriptor: ShipDescriptor, meta: Map<String, Any?>): Deferred<Any>
}
