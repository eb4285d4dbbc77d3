/*
 * Defines the messages of this protocol, with each serializable subclass tagged by its SerialName
 * so it can be decoded polymorphically. The download events share one map, supplied by the caller
 * and keyed by artifact name. A start event creates and stores a progress bar in it, and later
 * progress and finish events look that bar up, so the start must arrive first for each artifact.
 */
package fleet.supervisor.impl.output

import fleet.api.BackendProgress
import fleet.api.BackendProgressId
import fleet.api.BackendProgressState
import fleet.kernel.change
import fleet.util.UID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ProtocolMessage {
  @Serializable
  @SerialName("error")
  data class ErrorEvent(val msg: String) : ProtocolMessage()
  @Serializable
  @SerialName("connection")
  data class WSConnectionDetails(val host: String, val port: Int, val secret: String?): ProtocolMessage()

  @Serializable
  sealed class AbstractDownloadProgress : ProtocolMessage() {
    /**
     * Each handler reads or writes only the entry for its own artifact in the shared map.
     */
    abstract suspend fun processEvent(progressBarsMap: MutableMap<String, ArtifactProgressBar>)

    @Serializable
    @SerialName("download_started")
    data class DownloadStarted(val artifact: String, private val size: Long? = null): AbstractDownloadProgress() {
      override suspend fun processEvent(progressBarsMap: MutableMap<String, ArtifactProgressBar>) {
        // completed ratio stays null when the size is unknown
        val backendProgress = BackendProgress(id = BackendProgressId(UID.random()), title = "Downloading $artifact", subtitle = "", detail = "", state = BackendProgressState.RUNNING, hideDetailByDefault = false, resetTimerOnChange = false, completedRatio = size?.let { 0.0 })
        // Stores the bar under the artifact name, so a repeated start replaces the earlier bar;
        // the size is kept for later updates.
        progressBarsMap[artifact] = ArtifactProgressBar(change {  progressProvider(backendProgress) }, size)
      }
    }

    @Serializable
    @SerialName("download_progress")
    data class DownloadProgress(val artifact: String, private val downloaded: Long) : AbstractDownloadProgress() {
      override suspend fun processEvent(progressBarsMap: MutableMap<String, ArtifactProgressBar>) {
        // Events for an artifact with no stored bar, such as one never started, are ignored.
        progressBarsMap[artifact]?.updateProgress(downloaded)
      }
    }

    @Serializable
    @SerialName("download_finished")
    class DownloadFinished(val artifact: String) : AbstractDownloadProgress() {
      override suspend fun processEvent(progressBarsMap: MutableMap<String, ArtifactProgressBar>) {
          // This does nothing when no bar is stored, and the entry stays in the map after
          // finishing.
          progressBarsMap[artifact]?.finish()
      }
    }
  }
}
