// Stand-in of the host platform: file addresses and the open dialog (recorded as an entity, answered by the user).
package fleet.frontend.fsd

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.ProtocolPath
import fleet.api.topology.HostId
import fleet.common.fs.FileAddress
import fleet.frontend.layout.WindowEntity
import fleet.kernel.change
import kotlinx.coroutines.CompletableDeferred

fun localFileAddress(path: ProtocolPath): FileAddress = FileAddress(path, hostId = null)

/** An open dialog; [pick] or [cancel] answers it. */
data class OpenDialogEntity(override val eid: EID) : Entity {
  internal val answer: CompletableDeferred<String?> by answerAttr

  fun pick(path: String) = answer.complete(path)
  fun cancel() = answer.complete(null)

  companion object : EntityType<OpenDialogEntity>(OpenDialogEntity::class, ::OpenDialogEntity) {
    val windowAttr = requiredRef<WindowEntity>("window")
    internal val answerAttr = requiredTransient<CompletableDeferred<String?>>("answer")
  }
}

/** Shows the dialog until it is answered; a picked path goes to [onOpenFile]. */
suspend fun showOpenDialog(window: WindowEntity, hostId: HostId?, onOpenFile: suspend (String) -> Unit) {
  val answer = CompletableDeferred<String?>()
  val dialog = change {
    new(OpenDialogEntity) {
      it[OpenDialogEntity.windowAttr] = window
      it[OpenDialogEntity.answerAttr] = answer
    }
  }
  try {
    answer.await()?.let { onOpenFile(it) }
  }
  finally {
    change { delete(dialog) }
  }
}
