// Stand-in of the host platform: startup performance reports, each event reported once per process.
package fleet.frontend.reporting

import fleet.dock.api.ShipScope
import fleet.dock.connectors.supervisorShipId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object PerformanceReports {
  enum class EventType { WelcomeScreenShown }
  enum class StartType { Hot }

  data class Report(val eventType: EventType, val startType: StartType, val runningShipsCount: Int)

  private val sent = MutableStateFlow<List<Report>>(emptyList())
  val reports: StateFlow<List<Report>> get() = sent

  /** Ships of the dock other than the supervisor ship. */
  suspend fun runningShipsCount(): Long = ShipScope.fromContext().ships.value.keys.count { it != supervisorShipId }.toLong()

  fun reportOnce(eventType: EventType, startType: StartType, runningShipsCount: Int) = sent.update { reports ->
    if (reports.any { it.eventType == eventType }) reports else reports + Report(eventType, startType, runningShipsCount)
  }
}
