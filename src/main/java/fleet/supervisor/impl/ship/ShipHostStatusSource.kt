/*
 * Returns the connection's current status by reading the entity each time it is invoked, never
 * caching.
 */
package fleet.supervisor.impl.ship

import fleet.supervisor.api.HostConnectionStatus
import fleet.supervisor.api.ShipHostConnectionEntity

internal class ShipHostStatusSource(
  private val shipHostConnection: ShipHostConnectionEntity,
) : () -> HostConnectionStatus {
  override fun invoke(): HostConnectionStatus {
    return shipHostConnection.status
  }
}
