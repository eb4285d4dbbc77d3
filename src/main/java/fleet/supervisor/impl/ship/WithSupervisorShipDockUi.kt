/*
 * Reads the preferred rendering API from local settings and opens the dock UI with it. The DockUi
 * is handed to the caller's continuation, and that continuation's Consumed result is returned.
 */
package fleet.supervisor.impl.ship

import fleet.dock.connectors.LocalSettings
import fleet.reporting.fus.api.FusApi
import fleet.supervisor.impl.dockui.DockUi
import fleet.supervisor.impl.dockui.withDockUi
import fleet.themes.DefaultTheme
import fleet.util.async.Consumed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.serialization.json.JsonPrimitive

suspend fun withSupervisorShipDockUi(
  localSettings: Deferred<LocalSettings>,
  fusApi: FusApi,
  defaultTheme: DefaultTheme,
  cc: suspend (DockUi) -> Consumed,
): Consumed {
  // Awaits the settings first, so the dock UI never opens before they are loaded.
  val prop = localSettings.await().readLocalSetting("preferredRenderingApi")
  // Only a string setting is taken as the preferred rendering API.
  val preferredRenderingApi = (prop as? JsonPrimitive)?.takeIf { it.isString }?.content
  return withDockUi(fusApi, defaultTheme, preferredRenderingApi, withSupervisorShipDockUiBlock(cc))
}

/**
 * Adapts the plain continuation to the CoroutineScope-receiver form that withDockUi takes.
 */
private fun withSupervisorShipDockUiBlock(cc: suspend (DockUi) -> Consumed): suspend CoroutineScope.(DockUi) -> Consumed =
  { dockUi -> cc(dockUi) }
