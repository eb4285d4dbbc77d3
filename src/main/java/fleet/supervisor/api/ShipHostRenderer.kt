/*
 * Sealed marker type returned once a host renderer is configured.
 */
package fleet.supervisor.api

sealed interface ShipHostRenderer
