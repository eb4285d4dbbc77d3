/*
 * A host is either connecting, with an optional reason, or ready.
 */
package fleet.supervisor.api

sealed interface HostConnectionStatus {
  data class Connecting(val reason: String? = null) : HostConnectionStatus
  data object Ready : HostConnectionStatus
}
