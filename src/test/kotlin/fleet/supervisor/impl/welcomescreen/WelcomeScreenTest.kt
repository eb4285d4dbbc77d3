/*
 * Tests the welcome screen through a UI driver that renders a window as text and clicks, types or
 * triggers elements by label. Each test opens a window with the ship's showWelcomeScreen request
 * and then checks three things: the rendered text, entities in the store (windows, hosts, launched
 * ships, dialogs) and the reported events. Some changes arrive after the action that causes them.
 * Conditions on rendered text are polled with until, and conditions on the store are awaited with
 * waitFor or waitForNotNull. The selected helper finds the first selected sidebar item and returns
 * the text line after it.
 */
package fleet.supervisor.impl.welcomescreen

import com.jetbrains.rhizomedb.entity
import fleet.dock.api.ShipScope
import fleet.dock.api.SupervisorShip
import fleet.dock.connectors.CommonWelcomeScreenItemKeys
import fleet.dock.connectors.IsNewUser
import fleet.dock.connectors.WelcomeScreenItemKey
import fleet.dock.connectors.WelcomeScreenNavigationParams
import fleet.dock.connectors.WelcomeScreenParams
import fleet.frontend.fsd.OpenDialogEntity
import fleet.frontend.layout.WindowEntity
import fleet.frontend.reporting.PerformanceReports
import fleet.kernel.change
import fleet.kernel.resetStore
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.reporting.fus.api.FusApi
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.components.HostStatus
import fleet.supervisor.api.components.hostStatus
import fleet.supervisor.example.LauncherHost
import fleet.supervisor.example.LauncherShip
import fleet.supervisor.example.LauncherSupervisor
import fleet.supervisor.example.withDock
import fleet.supervisor.impl.ship.LaunchedShipEntity
import fleet.supervisor.impl.ship.TestSupervisor
import fleet.supervisor.impl.ship.dockTest
import fleet.supervisor.impl.ship.registerHost
import fleet.supervisor.impl.welcomescreen.connections.UP
import fleet.supervisor.impl.welcomescreen.host.toWelcomeScreenItemKey
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import noria.standin.UiDriver
import noria.standin.UiDriver.click
import noria.standin.UiDriver.render
import noria.standin.UiDriver.trigger
import noria.standin.UiDriver.type
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds

/**
 * Awaits the show request, passing the params as a map or an empty map when null. It then returns
 * the last window in the driver's list that has an entity, which is the newest one when several
 * are open.
 */
private suspend fun SupervisorShip.welcomeWindow(params: WelcomeScreenParams? = null): UiDriver.UiWindow {
  showWelcomeScreen(params?.toMap() ?: emptyMap()).await()
  return UiDriver.windows().last { it.entity != null }
}

/**
 * Polls every 10 ms and has no timeout of its own, so a condition that never holds runs until
 * whatever timeout encloses the test.
 */
private suspend fun until(condition: suspend () -> Boolean) {
  while (!condition()) delay(10)
}

// The text of the first selected item, or null.
private suspend fun selected(w: UiDriver.UiWindow) =
  render(w).lines().dropWhile { "item [selected]" !in it }.firstOrNull { "text" in it }?.trim()

class WelcomeScreenTest {
  @Test
  fun `an empty window shows the sidebar, the selected item's pane and the version, and reports it was shown`() = dockTest { ship ->
    val w = ship.welcomeWindow()
    // The page is rendered once and checked for the sidebar sections, the collaboration entry and
    // the version label; "Clone from Git…" confirms that the Workspaces pane is the one shown.
    val page = render(w)
    listOf("Workspaces", "Connections", "COLLABORATION", "Join Session", "Public Preview Version").forEach { assertContains(page, it) }
    assertEquals("text \"Workspaces\"", selected(w))
    assertContains(page, "Clone from Git…")
    // Neither report is polled, so both must already be recorded when the show request completes.
    assertTrue(PerformanceReports.reports.value.any { it.eventType == PerformanceReports.EventType.WelcomeScreenShown })
    assertTrue(FusApi.process.events.value.any { it.group == WelcomeScreenReports.welcomeShownEvent.group })

    // Clicking a sidebar item switches the pane in the same window; each switch is checked by a
    // label from the new pane.
    click(w, "Join Session")
    assertContains(render(w), "Session URL or workspace ID")
    click(w, "Connections")
    assertContains(render(w), "New Connection")
  }

  @Test
  fun `a showWelcomeScreen request carries the item to select`() = dockTest { ship ->
    val w = ship.welcomeWindow()
    // A second request carrying navigation params must reuse the open window rather than add one,
    // so exactly one WindowEntity exists.
    ship.welcomeWindow(WelcomeScreenParams(navigationParams = WelcomeScreenNavigationParams(CommonWelcomeScreenItemKeys.joinSession)))
    assertEquals(1, WindowEntity.all().size)
    // The pane switch in the first window arrives later, so it is polled.
    until { "Session URL or workspace ID" in render(w) }
  }

  @Test
  fun `the sidebar lists at most four hosts with a renderer, newest first, and falls back when the selected one goes`() =
    dockTest { ship ->
      val hosts = (1..5).map { LauncherSupervisor.registerHost("h$it", LauncherHost("h$it", "true")) }
      // This host gets the highest use date (100) but is expected to be absent from the list
      // below, because its supervisor has no renderer here.
      val hidden = TestSupervisor().registerHost("t", "p")
      change {
        // Use dates 0 to 4 make h5 the newest and h1 the oldest; with a cap of four, h5, h4, h3
        // and h2 are listed in that order and h1 is left out.
        hosts.forEachIndexed { i, host -> host[ShipHostEntity.latestUseDate] = i.toLong() }
        hidden[ShipHostEntity.latestUseDate] = 100
      }
      // The expected order is the two fixed items, then the host items, then the two separators
      // and Join Session at the end.
      assertEquals(
        listOf(WelcomeScreenItemKey.RecentWorkspaces, WelcomeScreenItemKey.Connections) +
        hosts.reversed().take(4).map { it.toWelcomeScreenItemKey() } +
        listOf(WelcomeScreenItemKey.Custom("separator"), WelcomeScreenItemKey.Custom("collaboration-separator"), CommonWelcomeScreenItemKeys.joinSession),
        sideBarListItems().map { it.item })

      val w = ship.welcomeWindow()
      val page = render(w)
      // A missing h1, and h5 placed above h2, confirm the cap and the order in the rendered
      // sidebar as well.
      assertFalse("Launcher: h1" in page)
      assertTrue(page.indexOf("Launcher: h5") < page.indexOf("Launcher: h2"))
      click(w, "Launcher: h5")
      assertEquals("text \"Launcher: h5\"", selected(w))
      // Deleting the selected host's entity must move the selection back to Workspaces; with h5
      // gone, h1 is among the four newest and appears.
      change { delete(hosts.last()) }
      until { "Clone from Git…" in render(w) }
      assertEquals("text \"Workspaces\"", selected(w))
      assertContains(render(w), "Launcher: h1")
    }

  @Test
  fun `Open on a connected host's pane opens the picked folder on that host`() = dockTest { ship ->
    val host = LauncherSupervisor.registerHost("box", LauncherHost("box", UP))
    val w = ship.welcomeWindow()
    click(w, "Launcher: box")
    // Connect runs the UP command, whose connection line lets the host reach Connected before
    // Open… is used.
    click(w, "Connect")
    waitFor { host.hostStatus == HostStatus.Connected }
    click(w, "Open…")
    // The open dialog is found by the window entity it belongs to; picking a path must launch a
    // ship with exactly those params.
    val dialog = waitForNotNull { entity(OpenDialogEntity.windowAttr, w.entity!!) }
    dialog.pick("/srv/app")
    waitFor { LaunchedShipEntity.all().any { it.shipParams == LauncherShip("/srv/app") } }
  }

  @Test
  fun `a join reference is connected, also with a local ship in internal mode, and a bad one shows the error, releases the window and unlocks the input`() = dockTest { ship ->
    val w = ship.welcomeWindow()
    click(w, "Join Session")
    // An unparsable reference must produce the error text, mark the input as [error] and leave the
    // window no longer expectingToBeReused.
    type(w, "Session URL or workspace ID", "not a reference")
    trigger(w, "Confirm")
    until { "Invalid join url" in render(w) }
    val page = render(w)
    assertContains(page, "input = \"not a reference\" [error]")
    assertFalse(w.entity!!.expectingToBeReused)

    // Typing again must clear the error mark; the spaces around " session-4711 " must be trimmed,
    // since the launched ship's workspace has to equal "session-4711".
    type(w, "Session URL or workspace ID", " session-4711 ")
    assertFalse("[error]" in render(w))
    click(w, "Connect")
    val ships = ShipScope.fromContext().ships
    waitFor { ships.value.values.any { it.handle.shipIfCompleted()?.state?.value?.workspace == "session-4711" } }
    // The form renders as disabled while a join runs; waiting for that to lift lets the second
    // join start from an enabled form.
    until { "disabled" !in render(w) }

    // The local-ship button is used under fleet.internal.mode; the property is process-wide, so it
    // is cleared in finally.
    System.setProperty("fleet.internal.mode", "true")
    try {
      type(w, "Session URL or workspace ID", "session-4712")
      click(w, "Connect to remote workspace with local ship")
      // The local-ship join is recognised by debugLocalPlugins in the ship's params meta, not by
      // its workspace.
      waitFor { ships.value.values.any { "debugLocalPlugins" in it.handle.shipIfCompleted()?.meta?.get("params").toString() } }
    }
    finally {
      System.clearProperty("fleet.internal.mode")
    }
  }

  // Built with runBlocking instead of dockTest so that IsNewUser(true) is in the coroutine
  // context. The store is reset by hand, and a 30-second timeout also bounds the polling in until.
  @Test
  fun `the recruit banner shows once for a new user, until closed, and so does the customize banner`() = runBlocking(IsNewUser(true)) {
    resetStore()
    withTimeout(30.seconds) {
      withDock { ship ->
        val first = ship.welcomeWindow()
        // Both banners must appear in the first window, and Close must remove the research banner.
        until { render(first).let { "user research" in it && "Make it yours" in it } }
        click(first, "Close")
        assertFalse("user research" in render(first))
        // A forced new window must show no banner, because each banner shows only once.
        val second = ship.welcomeWindow(WelcomeScreenParams(forceNewWindow = true))
        assertFalse("banner" in render(second))
      }
    }
  }
}
