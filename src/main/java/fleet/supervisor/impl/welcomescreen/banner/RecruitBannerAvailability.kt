package fleet.supervisor.impl.welcomescreen.banner

import androidx.compose.runtime.ProduceStateScope
import fleet.dock.api.LocalStorage
import fleet.dock.connectors.isNewUser
import kotlinx.coroutines.CoroutineScope

private fun CoroutineScope.setRecruitBannerAvailability(produceState: ProduceStateScope<Boolean>) {
  // The && short-circuits, so the flag is read and possibly set only for new users.
  produceState.value = isNewUser() && !wasBannerShown()
}

private fun CoroutineScope.isNewUser(): Boolean = coroutineContext[isNewUser]?.value ?: false

/**
 * When the flag is unset, this sets it before returning false.
 */
private fun CoroutineScope.wasBannerShown(): Boolean {
  val localStorage = LocalStorage.fromContext(coroutineContext)
  val wasShown = localStorage.wasRecruitBannerShown()
  if (!wasShown) {
    localStorage.setRecruitBannerShown()
  }
  return wasShown
}
