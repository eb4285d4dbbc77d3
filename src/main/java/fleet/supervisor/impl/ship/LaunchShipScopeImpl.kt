package fleet.supervisor.impl.ship

import fleet.dock.connectors.ShipAvailability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.CoroutineContext

// The ShipsHost that launches the ship reports the ship's availability through shipAvailabilityState.
class LaunchShipScopeImpl(override val coroutineContext: CoroutineContext) : CoroutineScope {
  val shipAvailabilityState: MutableStateFlow<ShipAvailability> = MutableStateFlow(ShipAvailability.Ready)
}
