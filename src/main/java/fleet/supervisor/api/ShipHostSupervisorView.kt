/*
 * Registers a supervisor for background work, then runs the caller's view builder and stores what
 * it collected.
 */
package fleet.supervisor.api

import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope

@ContributionPoint
fun <H : Any, P : Any, S : Any> ContributionScope.shipHostSupervisor(supervisor: ShipHostSupervisor<H, P, S>, viewBuilder: ShipHostSupervisorViewBuilder<H, P, S>.() -> ShipHostRenderer) {
  backgroundShipHostSupervisor(supervisor)
  ShipHostSupervisorViewBuilderImpl(supervisor).apply {
    viewBuilder()
    // Must follow viewBuilder(), whose settings it reads.
    this@shipHostSupervisor.realize()
  }
}
