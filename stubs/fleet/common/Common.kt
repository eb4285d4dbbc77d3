// Stand-in of the host platform: progress, join references, the frontend's workspace and usage events.
package fleet.common

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.WorkspaceId
import fleet.kernel.change
import fleet.reporting.fus.api.EventId1
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.api.FusEvent
import io.ktor.http.parseUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** A progress the frontend shows while its body runs. */
data class ProgressEntity(override val eid: EID) : Entity {
  companion object : EntityType<ProgressEntity>(ProgressEntity::class, ::ProgressEntity)
}

suspend fun <T> withProgress(title: String, cancellable: Boolean = true, body: suspend CoroutineScope.() -> T): T {
  val progress = change {
    new(ProgressEntity) {}
  }
  try {
    return coroutineScope { body() }
  }
  finally {
    change { delete(progress) }
  }
}

@JvmInline
value class SessionCode(val value: String)

data class JoinReference(val workspaceId: WorkspaceId, val sessionCode: SessionCode, val lobbyId: String)

private val idPattern = Regex("[A-Za-z0-9_-]{8,}")

/** A join URL (`<scheme>://<lobby>/join?workspaceId=<id>&session=<code>`) or a bare workspace id; else null. */
fun parseJoinReference(reference: String): JoinReference? {
  if (idPattern.matches(reference)) return JoinReference(WorkspaceId.fromString(reference), SessionCode(reference), "default")
  val url = parseUrl(reference) ?: return null
  val id = url.parameters["workspaceId"]?.takeIf { idPattern.matches(it) } ?: return null
  val lobby = url.uri.host ?: return null
  return JoinReference(WorkspaceId.fromString(id), SessionCode(url.parameters["session"] ?: id), lobby)
}

/** The workspace this frontend shows; the supervisor's frontend has none. */
data class WorkspaceEntity(override val eid: EID) : Entity {
  val id: WorkspaceId by idAttr

  companion object : EntityType<WorkspaceEntity>(WorkspaceEntity::class, ::WorkspaceEntity) {
    val idAttr = requiredValue("id", WorkspaceId.serializer())
  }
}

fun currentWorkspace(): WorkspaceEntity? = WorkspaceEntity.all().singleOrNull()

val WorkspaceEntity.workspaceId: WorkspaceId get() = id

fun <T> EventId1<T>.log(value: T, fusApi: FusApi = FusApi.process) = fusApi.log(FusEvent(group, eventId, mapOf(field to value)))
