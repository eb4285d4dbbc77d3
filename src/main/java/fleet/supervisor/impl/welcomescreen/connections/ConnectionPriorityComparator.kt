package fleet.supervisor.impl.welcomescreen.connections

import fleet.supervisor.impl.ship.ShipHostSupervisorEntity

// Orders entities by their renderer priority, highest first.
internal class ConnectionPriorityComparator<T> : Comparator<T> {
  /**
   * Swapped arguments give descending order. A non-entity item or a null renderer throws.
   */
  override fun compare(a: T, b: T): Int = compareValuesBy(b as ShipHostSupervisorEntity, a as ShipHostSupervisorEntity) {
    it.renderer!!.priority
  }
}
