// Stand-in of the host platform: the usage-statistics log (in memory).
package fleet.reporting.fus.api

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

data class FusEvent(val group: String, val eventId: String, val data: Map<String, Any?>)

/** A usage event with one field. */
class EventId1<T>(val group: String, val eventId: String, val field: String)

class FusApi {
  private val logged = MutableStateFlow<List<FusEvent>>(emptyList())
  val events: StateFlow<List<FusEvent>> get() = logged

  fun log(event: FusEvent) = logged.update { it + event }

  companion object {
    /** The log of this process, where events logged without a FusApi at hand go. */
    val process: FusApi = FusApi()
  }
}
