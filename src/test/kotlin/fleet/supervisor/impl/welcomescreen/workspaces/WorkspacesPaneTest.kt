/*
 * Tests the Workspaces pane and the recent-workspaces data behind it. This covers search, rename,
 * copy path, removal, a git item and back, opening folders, focusing running workspaces, the empty
 * state, the search text per workspace and the Windows jump list. Workspaces are made by launching
 * supervised ships into folders, and each test waits for the matching RecentWorkspace before
 * reading the page. Store conditions use waitForNotNull, while the rest go through the local
 * until. withProperties sets system properties for one block and restores the previous values.
 */
package fleet.supervisor.impl.welcomescreen.workspaces

import fleet.bundles.PluginName
import fleet.compose.theme.components.UiText
import fleet.dock.api.InProcessShip
import fleet.dock.api.OpenSupervisorShip
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.api.SupervisorHostInfo
import fleet.dock.api.SupervisorShip
import fleet.dock.connectors.CommonWelcomeScreenItemKeys
import fleet.frontend.fsd.OpenDialogEntity
import fleet.frontend.workspace.RecentWorkspace
import fleet.frontend.workspace.displayName
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.supervisor.api.WelcomeScreenItem
import fleet.supervisor.api.WelcomeScreenItemExtensionEntity
import fleet.supervisor.impl.ship.LaunchedShipEntity
import fleet.supervisor.impl.ship.dockTest
import fleet.supervisor.impl.welcomescreen.workspaces.recents.textToMatch
import kotlinx.coroutines.delay
import noria.NoriaContext
import noria.standin.UiDriver
import noria.standin.UiDriver.click
import noria.standin.UiDriver.render
import noria.standin.UiDriver.trigger
import noria.standin.UiDriver.type
import noria.windowManagement.extensions.clipboardText
import noria.windowManagement.extensions.windowManager
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Launches one supervised ship per folder, in order, all with the same host info; callers then
 * wait with workspace(name) before reading the page.
 */
private suspend fun SupervisorShip.launchIn(vararg folders: String) = folders.forEach {
  launchSupervisedShip(SupervisorHostInfo("test", "test", "\"h\"", "\"p\""), OpenSupervisorShip.Dir(it), emptyMap()).await()
}

private suspend fun welcomeWindow(ship: SupervisorShip): UiDriver.UiWindow {
  ship.showWelcomeScreen(emptyMap()).await()
  // Returns the first window with an entity in the driver's list.
  return UiDriver.windows().first { it.entity != null }
}

/**
 * Waits until a recent workspace with this display name exists and returns it; it never returns if
 * none appears.
 */
private suspend fun workspace(name: String) = waitForNotNull { RecentWorkspace.all().firstOrNull { it.displayName == name } }

// Conditions outside the entity store (ship commands, clipboard, dock menu) are polled.
private suspend fun until(condition: () -> Boolean) { while (!condition()) delay(10) }

// A git item as another plug-in registers it.
private object GitItem : WelcomeScreenItem {
  /**
   * Its detail is only the text "Repository URL", which the test uses as the sign that the git
   * pane opened.
   */
  override fun key() = CommonWelcomeScreenItemKeys.git
  override fun NoriaContext.renderDetail(externalParams: Map<String, String>) = UiText("Repository URL")
}

class WorkspacesPaneTest {
  @Test
  fun `recent workspaces are searched, renamed, copied and removed, Clone from Git goes back, and a local and a remote one are focused`() = dockTest { ship ->
    loadPlugin(PluginName("git"), object : Plugin {
      override fun ContributionScope.load() {
        // Registers GitItem under its key so the Clone from Git… button has an item to show.
        new(WelcomeScreenItemExtensionEntity) { it[WelcomeScreenItemExtensionEntity.keyAttr] = GitItem.key(); it[WelcomeScreenItemExtensionEntity.itemAttr] = GitItem }
      }
    })
    ship.launchIn("/work/alpha", "/work/beta", "/work/gamma")
    val w = welcomeWindow(ship)
    // Waits for gamma, the last one launched, before rendering; the checks match names and one
    // path.
    workspace("gamma")
    val page = render(w)
    listOf("Workspaces", "alpha", "/work/beta", "gamma").forEach { assertContains(page, it) }

    click(w, "search")
    // Searching "bet" must hide alpha, and Cancel Search must bring it back.
    type(w, "Search", "bet")
    assertFalse("alpha" in render(w))
    trigger(w, "Cancel Search")
    assertContains(render(w), "alpha")

    click(w, "beta")
    trigger(w, "Copy Path")
    // Copy Path acts on the clicked workspace, beta, and the clipboard is polled for its path.
    until { windowManager().clipboardText == "/work/beta" }

    trigger(w, "Rename…")
    // The rename field is labelled with the current name, beta; the new name then becomes the
    // display name that workspace() finds.
    type(w, "beta", "Beta project")
    trigger(w, "Confirm")
    val beta = workspace("Beta project").shipId

    click(w, "moreVertical")
    // Removal is checked in RecentShips by ship id as well as on the page.
    click(w, "Remove from Recents")
    val recents = RecentShips.fromContext()
    until { recents.state.value[beta] == null }
    assertFalse("Beta project" in render(w))

    click(w, "Clone from Git…")
    assertContains(render(w), "Repository URL")
    click(w, "arrowLeft")
    assertContains(render(w), "alpha")

    click(w, "Open…")
    // Picking /work/delta in the open dialog must add a delta workspace.
    waitForNotNull { OpenDialogEntity.all().singleOrNull() }.pick("/work/delta")
    workspace("delta")

    // delta is local: its running ship is focused; alpha runs on its host: the launched ship is focused there
    val launched = LaunchedShipEntity.all().size
    for (name in listOf("delta", "alpha")) {
      val recent = workspace(name)
      click(w, name)
      trigger(w, "Confirm")
      // Each recent's ship is awaited through ShipScope and cast to InProcessShip to read the
      // commands it performed; focus must appear for both.
      val running = ShipScope.fromContext().ships.value.getValue(recent.shipId).handle.await() as InProcessShip
      until { "focus" in running.performed.value }
    }
    assertEquals(launched, LaunchedShipEntity.all().size)
  }

  @Test
  fun `an empty list shows the welcome title and hint instead of the search, until a workspace comes`() = dockTest { ship ->
    val w = welcomeWindow(ship)
    // With no recents, the pane shows the welcome title and hint and no search.
    val empty = render(w)
    assertContains(empty, "Welcome to")
    assertContains(empty, "Create file, open folder")
    assertFalse("search" in empty)

    // One launched workspace must replace the title and hint with the search.
    ship.launchIn("/work/alpha")
    workspace("alpha")
    val filled = render(w)
    assertContains(filled, "search")
    assertFalse("Welcome to" in filled || "Create file, open folder" in filled)
  }

  @Test
  fun `textToMatch drops the trailing name only for an unrenamed single location`() = dockTest {
    val recents = RecentShips.fromContext()
    recents.add(ShipId("single"), RecentShipInfo(ShipState("s", listOf("/work/alpha"))))
    recents.add(ShipId("renamed"), RecentShipInfo(ShipState("r", listOf("/work/beta")), name = "beta"))
    recents.add(ShipId("two"), RecentShipInfo(ShipState("t", listOf("/work/gamma", "/srv/delta"))))
    // Waits until all three recents exist, then maps each id to its text.
    val texts = waitForNotNull { RecentWorkspace.all().takeIf { it.size == 3 }?.associate { it.shipId.id to it.textToMatch } }
    assertEquals(mapOf("single" to "/work/ alpha", "renamed" to "/work/beta beta", "two" to "/work/gamma /srv/delta gamma"), texts)
  }

  @Test
  fun `off Windows the jump list worker logs and stops, on Windows it shows the recents and drops what the user removes`() {
    // Runs a dock with a Linux os.name and debug logging while stderr is captured to find the
    // jump-list message; stderr is restored in finally even if the dock fails.
    val err = ByteArrayOutputStream()
    withProperties("os.name" to "Linux", "fleet.log.debug" to "true") {
      val stderr = System.err
      System.setErr(PrintStream(err, true))
      try { dockTest { } } finally { System.setErr(stderr) }
    }
    assertContains(err.toString(), "except Windows Jump Lists")

    withProperties("os.name" to "Windows 11") {
      dockTest { ship ->
        ship.launchIn("/work/alpha", "/work/beta")
        // The jump list holds one entry per recent plus New Workspace.
        until { UiDriver.jumpList().toSet() == setOf("alpha", "beta", "New Workspace") }
        val alpha = workspace("alpha").shipId
        // Removing alpha from the jump list, as a user would, must succeed and drop alpha from
        // RecentShips. After gamma is launched, the list must show gamma and beta without alpha.
        assertTrue(UiDriver.removeFromJumpList("alpha"))
        ship.launchIn("/work/gamma")
        val recents = RecentShips.fromContext()
        until { recents.state.value[alpha] == null }
        until { UiDriver.jumpList().toSet() == setOf("gamma", "beta", "New Workspace") }
      }
    }
  }
}

/**
 * Saves each key's previous value, sets the new ones, runs body, and then restores the old values,
 * clearing keys that had none, even when body throws.
 */
private fun withProperties(vararg values: Pair<String, String>, body: () -> Unit) {
  val old = values.map { (k, _) -> k to System.getProperty(k) }
  values.forEach { (k, v) -> System.setProperty(k, v) }
  try { body() } finally { old.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) } }
}
