package fleet.supervisor.impl.welcomescreen.connections

import fleet.supervisor.impl.ship.ShipHostSupervisorEntity

// Orders entities by their renderer priority, highest first.
internal class ConnectionPriorityComparator : Comparator<ShipHostSupervisorEntity> {
  /**
   * Swapped arguments give descending order. An entity with a null renderer throws.
   */
  override fun compare(a: ShipHostSupervisorEntity, b: ShipHostSupervisorEntity): Int = compareValuesBy(b, a) {
    it.renderer!!.priority
  }
}
