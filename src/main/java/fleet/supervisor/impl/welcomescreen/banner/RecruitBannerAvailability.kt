/*
 * Decides whether the research recruit banner appears, using the same check-and-mark rule as the
 * customize banner, and holds the banner plumbing both banners share. rememberBannerState starts
 * availability at false and runs the given block in a produceState coroutine to set it. The result
 * is wrapped once in a BannerState that also tracks a local closed flag. ClosableBanner draws the
 * primary-style banner with a Close button.
 */
package fleet.supervisor.impl.welcomescreen.banner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.banner.Banner
import fleet.compose.theme.components.banner.BannerStyle
import fleet.dock.api.LocalStorage
import fleet.dock.connectors.isNewUser
import fleet.supervisor.impl.welcomescreen.WelcomeScreenActionId
import kotlinx.coroutines.CoroutineScope
import noria.NoriaContext

private fun CoroutineScope.setRecruitBannerAvailability(produceState: ProduceStateScope<Boolean>) {
  produceState.value = isNewUser() && !wasBannerShown()
}

private fun CoroutineScope.isNewUser(): Boolean = coroutineContext[isNewUser]?.value ?: false

/**
 * The first call on fresh storage returns false and stores the flag; every later call returns
 * true.
 */
private fun CoroutineScope.wasBannerShown(): Boolean {
  val localStorage = LocalStorage.fromContext(coroutineContext)
  val wasShown = localStorage.wasRecruitBannerShown()
  if (!wasShown) {
    localStorage.setRecruitBannerShown()
  }
  return wasShown
}

// Shown while the banner is available and the user has not closed it.
class BannerState(private val available: State<Boolean>) {
  /**
   * Compose state, so closing triggers recomposition of readers of isVisible; it is not persisted,
   * so a new BannerState starts unclosed.
   */
  private var closed by mutableStateOf(false)

  val isVisible: Boolean get() = available.value && !closed

  fun close() {
    closed = true
  }
}

@Composable
internal fun NoriaContext.rememberBannerState(availability: ProduceStateScope<Boolean>.() -> Unit): BannerState {
  // The initial false keeps the banner hidden until the availability block assigns a value.
  val available = produceState(false) { availability() }
  // Created once per composition slot; later recompositions reuse it, keeping the closed flag and
  // the same availability State.
  return remember { BannerState(available) }
}

// Its Close triggers the CloseBanner action that the caller puts on the banner.
@Composable
internal fun NoriaContext.ClosableBanner(text: String, modifier: Modifier) {
  Banner(text = text, style = BannerStyle.PRIMARY, modifier = modifier) {
    Button(text = "Close", onClick = { triggerAction(WelcomeScreenActionId.CloseBanner.id) })
  }
}

@Composable
fun NoriaContext.rememberRecruitBannerState(): BannerState = rememberBannerState { setRecruitBannerAvailability(this) }

@Composable
fun NoriaContext.RecruitBanner(modifier: Modifier = Modifier) =
  ClosableBanner("Help shape what comes next: join our user research program", modifier)
