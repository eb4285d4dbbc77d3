/*
 * Single shared marker returned by the builder's display-name methods.
 */
package fleet.supervisor.api

internal object ShipHostRendererInstance : ShipHostRenderer
