/*
 * Orders host supervisor kinds by a wrapped integer, where higher compares greater: SSH (100)
 * ranks above WSL, Docker, CodeCanvas and Toolbox. The private constructor limits values to these
 * constants.
 */
package fleet.supervisor.api

import kotlin.jvm.JvmInline

@JvmInline
value class ShipHostSupervisorPriority private constructor(private val priority: Int) : Comparable<ShipHostSupervisorPriority> {
  companion object {
    val Min: ShipHostSupervisorPriority = ShipHostSupervisorPriority(0)
    /**
     * Same value as Min (0), so Local and Min compare equal.
     */
    val Local: ShipHostSupervisorPriority = Min
    val SSH: ShipHostSupervisorPriority = ShipHostSupervisorPriority(100)
    val WSL: ShipHostSupervisorPriority = ShipHostSupervisorPriority(90)
    val Docker: ShipHostSupervisorPriority = ShipHostSupervisorPriority(80)
    val CodeCanvas: ShipHostSupervisorPriority = ShipHostSupervisorPriority(70)
    val Toolbox: ShipHostSupervisorPriority = ShipHostSupervisorPriority(60)
  }

  override fun compareTo(other: ShipHostSupervisorPriority): Int = priority.compareTo(other.priority)
}
