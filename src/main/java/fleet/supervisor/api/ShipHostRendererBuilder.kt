/*
 * Lets callers supply full and short display-name functions for hosts.
 */
package fleet.supervisor.api

sealed interface ShipHostRendererBuilder<H : Any, P : Any> {
  fun displayName(builder: (H, P) -> String): ShipHostRenderer
  fun shortDisplayName(builder: (H, P) -> String): ShipHostRenderer
}
