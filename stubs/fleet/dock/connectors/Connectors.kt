// Stand-in of the host platform: connector parameters the dock launches ships with, and welcome screen keys.
package fleet.dock.connectors

import fleet.dock.api.DockPathKey
import fleet.dock.api.ShipId
import fleet.dock.api.ShipState
import fleet.dock.api.TransientShipParameters
import fleet.dock.api.WindowSkeleton
import fleet.util.openmap.SerializedValue
import fleet.util.serialization.defaultJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

val supervisorShipId: ShipId = ShipId("supervisor")

const val LOCAL_SHIP_TYPE: String = "local"
const val REMOTE_SHIP_TYPE: String = "remote"

fun isLocalShipType(shipType: String): Boolean = shipType == LOCAL_SHIP_TYPE

@Serializable
sealed class ConnectToRemoteWorkspace {
  @Serializable
  data class Direct(val host: String, val port: Int, val secret: String, val workspaceId: String, val requiresWorkspaceAvailability: Boolean = false) :
    ConnectToRemoteWorkspace()

  @Serializable
  data class Lobby(val name: String, val session: String, val id: String, val writeAccess: Boolean, val tags: Map<String, String> = emptyMap()) :
    ConnectToRemoteWorkspace()

  companion object {
    const val type: String = "connect-to-remote-workspace"
  }
}

@Serializable
data class LocalWorkspaceParams(val roots: List<String> = emptyList(), val reason: ShipStartReason = ShipStartReason.New) {
  @Serializable
  enum class ShipStartReason { New }

  companion object {
    const val type: String = "local-workspace"
  }
}

@Serializable
data class SupervisedShipParams(val bundle: String, val supervisorKey: String, val hostId: SerializedValue, val shipParams: SerializedValue)

@Serializable
sealed class ShipAvailability {
  @Serializable
  data object Ready : ShipAvailability()

  @Serializable
  data class Connecting(val reason: String? = null) : ShipAvailability()
}

@Serializable
data class SupervisedShipState(
  val params: SupervisedShipParams,
  val hostDisplayName: String,
  val supervisorDisplayName: String,
  val canOpenDirectories: Boolean,
  val availability: ShipAvailability,
)

data class WorkspaceRoot(val path: String)

val ShipState.workspaceId: String? get() = workspace
val ShipState.roots: List<WorkspaceRoot> get() = rootPaths.map(::WorkspaceRoot)
val ShipState.supervisedShipState: SupervisedShipState?
  get() = supervisorState?.let { defaultJson.decodeFromString(SupervisedShipState.serializer(), it) }
val ShipState.supervisedShipParams: SupervisedShipParams? get() = supervisedShipState?.params

@Serializable
sealed class WelcomeScreenItemKey {
  abstract val iconKey: String?
  abstract val defaultName: String

  @Serializable
  data object RecentWorkspaces : WelcomeScreenItemKey() {
    override val iconKey: String get() = "folder"
    override val defaultName: String get() = "Workspaces"
  }

  @Serializable
  data object Connections : WelcomeScreenItemKey() {
    override val iconKey: String get() = "connections"
    override val defaultName: String get() = "Connections"
  }

  @Serializable
  data class Host(val hostId: SerializedValue, val supervisorKey: String) : WelcomeScreenItemKey() {
    override val iconKey: String? get() = null
    override val defaultName: String get() = supervisorKey
  }

  @Serializable
  data class Custom(val id: String, override val defaultName: String = id, override val iconKey: String? = null) : WelcomeScreenItemKey()
}

object CommonWelcomeScreenItemKeys {
  val joinSession: WelcomeScreenItemKey.Custom = WelcomeScreenItemKey.Custom("join-session", "Join Session", "people")
  val git: WelcomeScreenItemKey.Custom = WelcomeScreenItemKey.Custom("clone-from-git", "Clone from Git", "git")
}

data class WelcomeScreenNavigationParams(val itemKey: WelcomeScreenItemKey, val externalParams: Map<String, String> = emptyMap())

/** What the dock asks the supervisor ship's welcome screen for; travels as [toMap]. */
data class WelcomeScreenParams(
  val navigationParams: WelcomeScreenNavigationParams? = null,
  val windowIdToReuse: Long? = null,
  val forceNewWindow: Boolean = false,
  val skeleton: WindowSkeleton? = null,
  val openReason: LocalWorkspaceParams.ShipStartReason = LocalWorkspaceParams.ShipStartReason.New,
) {
  fun toMap(): Map<String, Any?> = mapOf(
    "navigationParams" to navigationParams, "windowIdToReuse" to windowIdToReuse, "forceNewWindow" to forceNewWindow,
    "skeleton" to skeleton, "openReason" to openReason)

  companion object {
    /** Null for an empty map: the dock asked for no particular welcome screen. */
    fun fromMap(params: Map<String, Any?>): WelcomeScreenParams? = if (params.isEmpty()) null else WelcomeScreenParams(
      navigationParams = params["navigationParams"] as WelcomeScreenNavigationParams?,
      windowIdToReuse = params["windowIdToReuse"] as Long?,
      forceNewWindow = params["forceNewWindow"] == true,
      skeleton = params["skeleton"] as WindowSkeleton?,
      openReason = params["openReason"] as LocalWorkspaceParams.ShipStartReason? ?: LocalWorkspaceParams.ShipStartReason.New,
    )
  }
}

object CommonDockPathKeys {
  val fontPaths: DockPathKey<List<String>> = DockPathKey("fontPaths")
}

class LocalSettings(private val values: Map<String, JsonElement> = emptyMap()) {
  fun readLocalSetting(key: String): JsonElement? = values[key]
}

class IsNewUser(val value: Boolean) : AbstractCoroutineContextElement(isNewUser)

val isNewUser: CoroutineContext.Key<IsNewUser> = object : CoroutineContext.Key<IsNewUser> {}

private const val WINDOW_ID_TO_REUSE = "windowIdToReuse"
private const val SHIP_ID = "shipId"

fun TransientShipParameters.Companion.empty(): TransientShipParameters = TransientShipParameters(emptyMap())

fun TransientShipParameters.withWindowIdToReuse(windowId: Long?): TransientShipParameters =
  TransientShipParameters(if (windowId == null) this - WINDOW_ID_TO_REUSE else this + (WINDOW_ID_TO_REUSE to windowId))

fun getWindowIdToReuse(transientShipParameters: Map<String, Any?>): Long? = transientShipParameters[WINDOW_ID_TO_REUSE] as Long?

fun getShipId(transientShipParameters: Map<String, Any?>): ShipId? = transientShipParameters[SHIP_ID] as ShipId?
