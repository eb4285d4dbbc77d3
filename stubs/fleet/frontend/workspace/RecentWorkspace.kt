// Stand-in of the host platform: recent workspaces, entities that follow the dock's RecentShips.
package fleet.frontend.workspace

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.exists
import fleet.api.WorkspaceId
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipId
import fleet.dock.connectors.SupervisedShipParams
import fleet.dock.connectors.supervisedShipState
import fleet.dock.connectors.workspaceId
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer

data class WorkspaceRemoteStatus(val supervisedShipParams: SupervisedShipParams, val hostName: String, val supervisorName: String)

fun WorkspaceRemoteStatus.displayName(): String = hostName.ifEmpty { supervisorName }

/** Newest first. */
data class RecentWorkspace(override val eid: EID) : Entity, Comparable<RecentWorkspace> {
  val shipId: ShipId by shipIdAttr
  val workspaceId: WorkspaceId? by workspaceIdAttr
  val locations: List<String> by locationsAttr
  val remoteStatus: WorkspaceRemoteStatus? by remoteStatusAttr
  val customName: String? by customNameAttr
  val lastOpened: Long by lastOpenedAttr

  fun isEmpty(): Boolean = locations.isEmpty()

  /** Removes it from the recents. */
  suspend fun delete() = removeFromRecents(this)

  override fun compareTo(other: RecentWorkspace): Int = other.lastOpened.compareTo(lastOpened)

  companion object : EntityType<RecentWorkspace>(RecentWorkspace::class, ::RecentWorkspace) {
    val shipIdAttr = requiredValue("shipId", ShipId.serializer(), Indexing.UNIQUE)
    val workspaceIdAttr = optionalValue("workspaceId", WorkspaceId.serializer())
    val locationsAttr = requiredTransient<List<String>>("locations")
    val remoteStatusAttr = optionalTransient<WorkspaceRemoteStatus>("remoteStatus")
    val customNameAttr = optionalValue("customName", String.serializer())
    val lastOpenedAttr = requiredValue("lastOpened", Long.serializer())
  }
}

val RecentWorkspace.isRenamed: Boolean get() = customName != null

val RecentWorkspace.displayName: String
  get() = customName ?: locations.firstOrNull()?.trimEnd('/', '\\')?.split('/', '\\')?.last() ?: "Empty Workspace"

fun RecentWorkspace.shortPath(): String =
  locations.joinToString(", ") { path ->
    val home = System.getProperty("user.home")
    if (remoteStatus == null && path.startsWith(home)) "~" + path.removePrefix(home) else path
  }

fun recentWorkspaces(): List<RecentWorkspace> = RecentWorkspace.all().filterNot { it.isEmpty() }.sorted()

suspend fun removeFromRecents(workspace: RecentWorkspace) {
  val shipId = change { if (workspace.exists()) workspace.shipId.also { delete(workspace) } else null } ?: return
  RecentShips.fromContext().update(shipId) { null }
}

/** Gives every recent ship of [workspaceId] the name the user typed. */
suspend fun renameRecentWorkspace(workspaceId: WorkspaceId, name: String) {
  val recentShips = RecentShips.fromContext()
  recentShips.state.value.filterValues { it.shipState.workspaceId == workspaceId.uid.id }.keys.forEach { id ->
    recentShips.update(id) { it.copy(name = name) }
  }
}

/** Keeps one RecentWorkspace per recent ship of the dock; deleting a RecentWorkspace drops its recent ship. */
suspend fun followRecentShips(): Unit = coroutineScope {
  val recentShips = RecentShips.fromContext()
  launch {
    each(RecentWorkspace).launchOnEach { workspace ->
      val shipId = workspace.shipId
      try {
        awaitCancellation()
      }
      finally {
        if (!workspace.exists()) recentShips.update(shipId) { null }
      }
    }
  }
  recentShips.state.collect { recents ->
    change {
      val existing = RecentWorkspace.all().associateBy { it.shipId }
      existing.filterKeys { it !in recents }.values.forEach { delete(it) }
      for ((shipId, info) in recents) {
        val workspace = existing[shipId] ?: new(RecentWorkspace) { it[RecentWorkspace.shipIdAttr] = shipId }
        val state = info.shipState
        workspace[RecentWorkspace.workspaceIdAttr] = state.workspaceId?.let(WorkspaceId::fromString)
        workspace[RecentWorkspace.locationsAttr] = state.rootPaths
        workspace[RecentWorkspace.remoteStatusAttr] =
          state.supervisedShipState?.let { WorkspaceRemoteStatus(it.params, it.hostDisplayName, it.supervisorDisplayName) }
        workspace[RecentWorkspace.customNameAttr] = info.name
        workspace[RecentWorkspace.lastOpenedAttr] = info.lastOpened
      }
    }
  }
}
