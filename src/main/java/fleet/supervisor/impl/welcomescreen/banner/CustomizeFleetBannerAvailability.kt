package fleet.supervisor.impl.welcomescreen.banner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.banner.Banner
import fleet.compose.theme.components.banner.BannerStyle
import fleet.dock.api.LocalStorage
import fleet.dock.connectors.isNewUser
import fleet.supervisor.impl.welcomescreen.WelcomeScreenActionIds
import kotlinx.coroutines.CoroutineScope
import noria.NoriaContext

private fun CoroutineScope.setCustomizeBannerAvailability(produceState: ProduceStateScope<Boolean>) {
  // The && short-circuits, so local storage is consulted only for new users.
  produceState.value = isNewUser() && !wasBannerShown()
}

/**
 * A context without the isNewUser element counts as not new.
 */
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
fun NoriaContext.rememberCustomizeFleetBannerState(): BannerState {
  val available = produceState(false) { setCustomizeBannerAvailability(this) }
  return remember { BannerState(available) }
}

@Composable
fun NoriaContext.CustomizeFleetBanner(modifier: Modifier = Modifier) {
  Banner(text = "Make it yours: pick a theme, keymap and fonts in Settings", style = BannerStyle.PRIMARY, modifier = modifier) {
    CloseBannerButton()
  }
}

// Closes the banner through the CloseBanner action that its caller puts on the banner.
@Composable
internal fun NoriaContext.CloseBannerButton() {
  Button(text = "Close", onClick = { triggerAction(WelcomeScreenActionIds.CloseBanner.id) })
}
