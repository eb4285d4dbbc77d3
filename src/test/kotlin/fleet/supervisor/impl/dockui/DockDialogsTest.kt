/*
 * Drives the dock's dialogs through UiDriver and checks the answer each dialog gives. The answer
 * helper polls for a window by title and text, makes sure the request is still pending, performs a
 * user action and waits until the window is gone. This lets each test open dialogs one after
 * another without an old window matching the next search. The tests cover the license agreement,
 * unverified and differently signed ships, expired versions and incompatible API versions.
 */
package fleet.supervisor.impl.dockui

import fleet.dock.api.LaunchShipProblem
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.SupervisorShip
import fleet.supervisor.impl.ship.dockTest
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import noria.standin.UiDriver
import noria.standin.UiDriver.UiWindow
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DockDialogsTest {
  // Waits until a window named with [name] shows [text], checks that nothing answered before the user, acts, and waits for the window to go.
  private suspend fun <T> answer(request: Deferred<T>, name: String, text: String, act: suspend (UiWindow) -> Unit): T {
    var window: UiWindow? = null
    // Polls every 20 ms; the ?: null.also { delay } form waits only while no window matches.
    while (window == null) window = UiDriver.windows().firstOrNull { name in it.name && text in UiDriver.render(it) } ?: null.also { delay(20) }
    // The request must not complete before the user acts, which shows that the dialog really waits
    // for an answer.
    assertFalse(request.isCompleted)
    act(window)
    // After the answer arrives, this loop waits until no window with this name remains, so the
    // next call cannot find this window again.
    return request.await().also { while (UiDriver.windows().any { name in it.name }) delay(20) }
  }

  private fun click(label: String): suspend (UiWindow) -> Unit = { UiDriver.click(it, label) }

  private fun SupervisorShip.problem(kind: LaunchShipProblem, descriptor: ShipDescriptor = ShipDescriptor("1.0"), meta: Map<String, Any?> = emptyMap()) =
    handleLaunchShipProblem(kind, ShipId("s"), descriptor, meta)

  @Test
  fun `the license agreement is accepted only by Accept`() = dockTest { ship ->
    val agreement = "Placeholder Agreement"
    assertTrue(answer(ship.showLicenseAgreement(), "License Agreement", agreement, click("Accept")))
    assertFalse(answer(ship.showLicenseAgreement(), "License Agreement", agreement, click("Decline")))
    // Triggering Exit and closing the window both count as a refusal, like Decline.
    assertFalse(answer(ship.showLicenseAgreement(), "License Agreement", agreement) { UiDriver.trigger(it, "Exit") })
    assertFalse(answer(ship.showLicenseAgreement(), "License Agreement", agreement) { UiDriver.close(it) })
  }

  @Test
  fun `an unsigned ship may connect anyway, a ship of another signer may not`() = dockTest { ship ->
    val title = "Verification Failed"
    suspend fun windows() = UiDriver.windows().filter { title in it.name }
    // Two at once: the answer given in one window is not the other's.
    val requests = List(2) { ship.problem(LaunchShipProblem.Unverified) }
    while (windows().size < 2) delay(20)
    UiDriver.click(windows().first(), "Connect Anyway")
    // Waits until the clicked window has closed and one request has completed. Which request
    // completed is found afterwards by partition, since the order of the windows is not tied to
    // the order of the requests.
    while (windows().size > 1 || requests.none { it.isCompleted }) delay(20)
    val (accepted, open) = requests.partition { it.isCompleted }
    assertEquals(true, accepted.single().await())
    assertEquals(false, answer(open.single(), title, "unsigned", click("Close")))
    // With a signature set, the text says "not signed by" and the window offers no Connect Anyway
    // button, so the only answer is false.
    assertEquals(false, answer(ship.problem(LaunchShipProblem.Unverified, ShipDescriptor("1.0", signature = "other")), title, "not signed by") {
      assertFalse("Connect Anyway" in UiDriver.render(it))
      UiDriver.click(it, "Close")
    })
  }

  @Test
  fun `an expired ship tells its validity in days when the descriptor has both dates`() = dockTest { ship ->
    val dated = ShipDescriptor("1.0", meta = mapOf("buildDate" to "1000000", "expirationDate" to "${1000000 + 30 * 86400 + 86399}"))
    answer(ship.problem(LaunchShipProblem.Expired, dated), "Version Expired", "only valid for 30 days") { UiDriver.trigger(it, "Confirm") }
    // Without both dates in the descriptor meta, the dialog falls back to a general expired
    // message.
    answer(ship.problem(LaunchShipProblem.Expired), "Version Expired", "version is expired", click("Close"))
  }

  @Test
  fun `both answers to an incompatible ship release the caller`() = dockTest { ship ->
    val meta = mapOf("currentApiVersion" to "1", "requiredApiVersion" to "2")
    // The return value is not checked; answer returning at all shows that Download, like Close,
    // completes the request.
    answer(ship.problem(LaunchShipProblem.Incompatible, meta = meta), "Can't connect to remote", "incompatible", click("Download"))
    answer(ship.problem(LaunchShipProblem.Incompatible, meta = meta), "Can't connect to remote", "incompatible", click("Close"))
  }
}
