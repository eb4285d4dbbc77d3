/*
 * Decides whether the customize-settings banner appears, and renders it with the shared
 * ClosableBanner. Availability is true only for a new user whose local storage has not yet
 * recorded this banner as shown. Checking availability also records the banner as shown, so a
 * later check returns false.
 */
package fleet.supervisor.impl.welcomescreen.banner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.Modifier
import fleet.dock.api.LocalStorage
import fleet.dock.connectors.isNewUser
import kotlinx.coroutines.CoroutineScope
import noria.NoriaContext

private fun CoroutineScope.setCustomizeBannerAvailability(produceState: ProduceStateScope<Boolean>) {
  // The && short-circuits, so storage is read and marked only for new users; for others the flag
  // stays unset.
  produceState.value = isNewUser() && !wasBannerShown()
}

private fun CoroutineScope.isNewUser(): Boolean = coroutineContext[isNewUser]?.value ?: false

private fun CoroutineScope.wasBannerShown(): Boolean {
  val localStorage = LocalStorage.fromContext(coroutineContext)
  val wasShown = localStorage.wasCustomizeFleetBannerShown()
  if (!wasShown) {
    localStorage.setCustomizeFleetBannerShown()
  }
  return wasShown
}

@Composable
fun NoriaContext.rememberCustomizeFleetBannerState(): BannerState = rememberBannerState { setCustomizeBannerAvailability(this) }

@Composable
fun NoriaContext.CustomizeFleetBanner(modifier: Modifier = Modifier) =
  ClosableBanner("Make it yours: pick a theme, keymap and fonts in Settings", modifier)
