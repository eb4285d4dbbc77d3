package fleet.supervisor.impl.welcomescreen.banner

import androidx.compose.runtime.ProduceStateScope
import fleet.dock.api.LocalStorage
import fleet.dock.connectors.isNewUser
import kotlinx.coroutines.CoroutineScope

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
    localStorage.setRecruitBannerShown()
  }
  return wasShown
}
