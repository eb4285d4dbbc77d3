/*
 * Serializable wrapper for a supervisor identifier that prints as the bare string.
 */
package fleet.supervisor.api

import kotlinx.serialization.Serializable

@Serializable
data class SupervisorKey(val key: String) {
  override fun toString() = key
}
