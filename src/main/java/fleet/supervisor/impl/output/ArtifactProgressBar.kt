/*
 * Keeps a download's progress as a transient database entity. progressProvider creates the entity
 * with an initial BackendProgress. ArtifactProgressBar then rewrites that value inside change
 * transactions as bytes arrive and again when the download ends.
 */
package fleet.supervisor.impl.output

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.exists
import fleet.api.BackendProgress
import fleet.api.BackendProgressState
import fleet.kernel.change

// One download progress as the launcher reports it.
data class BackendProgressEntity(override val eid: EID) : Entity {
  val progress: BackendProgress by progressAttr

  companion object : EntityType<BackendProgressEntity>(BackendProgressEntity::class, ::BackendProgressEntity) {
    val progressAttr = requiredTransient<BackendProgress>("progress")
  }
}

internal fun ChangeScope.progressProvider(progress: BackendProgress): BackendProgressEntity =
  new(BackendProgressEntity) { it[BackendProgressEntity.progressAttr] = progress }

/**
 * A null size means the total is unknown, so only finish() changes anything in that case.
 */
class ArtifactProgressBar(private val progress: BackendProgressEntity, private val size: Long?) {
  // Without a known size there is no ratio to show.
  suspend fun updateProgress(downloaded: Long) {
    val size = size ?: return
    // Worked example: 250 downloaded of a size of 1000 gives a ratio of 0.25.
    update { it.copy(completedRatio = downloaded.toDouble() / size) }
  }

  suspend fun finish() = update { it.copy(state = BackendProgressState.FINISHED) }

  /**
   * The current value is read and the transformed copy is written in the same transaction, so
   * other fields of the progress are kept.
   */
  private suspend fun update(f: (BackendProgress) -> BackendProgress) = change {
    // The entity may already have been deleted. In that case the update is dropped rather than
    // written to a missing entity.
    if (progress.exists()) progress[BackendProgressEntity.progressAttr] = f(progress.progress)
  }
}
