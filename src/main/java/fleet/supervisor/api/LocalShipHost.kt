package fleet.supervisor.api

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

// The host whose welcome-screen item is being rendered, for supervisor renderers.
val localShipHost: ProvidableCompositionLocal<ShipHostEntity?> = compositionLocalOf { null }
