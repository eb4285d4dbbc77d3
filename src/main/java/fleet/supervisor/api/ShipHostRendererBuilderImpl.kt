/*
 * Records the display-name functions for a host and its parameters. Whichever of the two is set
 * first also fills the other, as long as the other is still unset. Both calls return the shared
 * renderer marker.
 */
package fleet.supervisor.api

internal class ShipHostRendererBuilderImpl<H : Any, P : Any> : ShipHostRendererBuilder<H, P> {
  lateinit var displayNameBuilder: (H, P) -> String
  lateinit var shortDisplayNameBuilder: (H, P) -> String


  override fun displayName(builder: (H, P) -> String): ShipHostRenderer {
    this.displayNameBuilder = builder
    if (!this::shortDisplayNameBuilder.isInitialized) {
      shortDisplayNameBuilder = builder
    }
    return ShipHostRendererInstance
  }

  override fun shortDisplayName(builder: (H, P) -> String): ShipHostRenderer {
    this.shortDisplayNameBuilder = builder
    if (!this::displayNameBuilder.isInitialized) {
      displayNameBuilder = builder
    }
    return ShipHostRendererInstance
  }

}
