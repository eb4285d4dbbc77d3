// Stand-in of the host platform: a path on a host's file system.
package fleet.common.fs

import fleet.api.ProtocolPath
import fleet.api.topology.HostId

/** [hostId] is null for this machine. */
data class FileAddress(val path: ProtocolPath, val hostId: HostId?)

/** The path, with the user's home shown as ~ when the file is on this machine. */
fun FileAddress.collapseUserHomeIfConnected(): String {
  val home = System.getProperty("user.home")
  return if (hostId == null && path.path.startsWith(home)) "~" + path.path.removePrefix(home) else path.path
}
