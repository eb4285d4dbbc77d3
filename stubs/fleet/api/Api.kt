// Stand-in of the host platform: OS, workspace ids, protocol paths and backend progress.
package fleet.api

import fleet.util.UID
import kotlinx.serialization.Serializable

enum class Os {
  Windows, MacOs, Linux;

  companion object {
    fun local(): Os = System.getProperty("os.name").lowercase().let {
      when {
        it.startsWith("windows") -> Windows
        it.startsWith("mac") -> MacOs
        else -> Linux
      }
    }
  }
}

val Os.isWindows: Boolean get() = this == Os.Windows
val Os.isMacos: Boolean get() = this == Os.MacOs

@Serializable
data class WorkspaceId(val uid: UID) {
  companion object {
    fun fromString(id: String): WorkspaceId = WorkspaceId(UID(id))
  }
}

/** An absolute path in the form of [os]. */
data class ProtocolPath(val os: Os, val path: String) {
  companion object {
    fun ofOrNull(path: String, os: Os): ProtocolPath? {
      val absolute = if (os.isWindows) Regex("^([A-Za-z]:[\\\\/]|\\\\\\\\).*").matches(path) else path.startsWith("/")
      return if (absolute) ProtocolPath(os, path) else null
    }
  }
}

@Serializable
data class BackendProgressId(val uid: UID)

enum class BackendProgressState { RUNNING, FINISHED }

data class BackendProgress(
  val id: BackendProgressId,
  val title: String,
  val subtitle: String,
  val detail: String,
  val state: BackendProgressState,
  val hideDetailByDefault: Boolean,
  val resetTimerOnChange: Boolean,
  val completedRatio: Double?,
)
