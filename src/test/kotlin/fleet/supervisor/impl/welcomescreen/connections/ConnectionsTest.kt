/*
 * Tests the Connections pane of the welcome window: adding launcher hosts through the New
 * Connection form, the per-host menu, the failure page, and which hosts and supervisors the pane
 * shows. Launcher hosts run a shell command, so UP and DOWN make a connection succeed or fail on
 * demand. welcomeTest opens the window on Connections and addConnection fills the form; the host
 * pane test reuses both helpers.
 */
package fleet.supervisor.impl.welcomescreen.connections

import fleet.bundles.PluginName
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.ShipHostSupervisorPriority
import fleet.supervisor.api.components.HostStatus
import fleet.supervisor.api.components.hostStatus
import fleet.supervisor.api.shipHostSupervisor
import fleet.supervisor.example.LauncherHost
import fleet.supervisor.example.LauncherSupervisor
import fleet.supervisor.impl.ship.TestSupervisor
import fleet.supervisor.impl.ship.dockTest
import fleet.supervisor.impl.ship.registerHost
import kotlinx.coroutines.CoroutineScope
import noria.standin.UiDriver
import noria.standin.UiDriver.click
import noria.standin.UiDriver.render
import noria.standin.UiDriver.type
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

// Launcher commands of the example's supervisor: one prints connection details and stays up, one exits without them.
const val UP = """echo '###{"type":"connection","host":"localhost","port":5000,"secret":"s"}'; exec sleep 60"""
/**
 * Prints a line with no connection details and exits, so a launcher given this command ends up
 * Failed.
 */
const val DOWN = "echo no runtime here"

/** The dock as the example starts it, with its welcome window open on the Connections pane. */
fun welcomeTest(body: suspend CoroutineScope.(UiDriver.UiWindow) -> Unit) = dockTest { ship ->
  ship.showWelcomeScreen(emptyMap()).await()
  // single throws unless exactly one window has an entity, so the test must start with no other
  // welcome window.
  val window = UiDriver.windows().single { it.entity != null }
  click(window, "Connections")
  body(window)
}

/** Adds a launcher connection through the New Connection form. */
suspend fun addConnection(window: UiDriver.UiWindow, name: String, command: String): ShipHostEntity {
  click(window, "New Connection")
  click(window, "Launcher")
  type(window, "Name", name)
  type(window, "Command", command)
  click(window, "Connect")
  // Waits until exactly one host entity exists; if another host is already present, singleOrNull
  // stays null and this never returns.
  return waitForNotNull { ShipHostEntity.all().singleOrNull() }
}

class ConnectionsTest {
  @Test
  fun `a connection added through the form connects, is edited, connects automatically, disconnects and goes`() = welcomeTest { w ->
    click(w, "New Connection")
    click(w, "Launcher")
    click(w, "Connect")
    assertContains(render(w), """input "Name" = "" [error]""")
    assertTrue(ShipHostEntity.all().isEmpty())
    click(w, "arrowLeft")

    val host = addConnection(w, "box", UP)
    // UP keeps the launcher running, so the host reaches Connected and is listed as "box (box)".
    waitFor { host.hostStatus == HostStatus.Connected }
    assertContains(render(w), """text "box (box)"""")

    click(w, "Connections")
    click(w, "moreVertical")
    click(w, "Edit…")
    assertContains(render(w), "Editing box (box)")
    // Appending " #2" adds only a shell comment, so the command still connects while the saved
    // params can be told apart.
    type(w, "Command", "$UP #2")
    click(w, "Save")
    waitFor { host.hostParams.get(LauncherHost.serializer()).command == "$UP #2" }
    assertFalse("Editing" in render(w))

    // A connected host's menu offers Disconnect…; once Disconnected it offers Connect instead, and
    // Connect Automatically shows as checked after autoConnect is set.
    click(w, "moreVertical")
    assertContains(render(w), """menu-item "Disconnect…"""")
    click(w, "Connect Automatically")
    waitFor { host.autoConnect }
    click(w, "moreVertical")
    assertContains(render(w), """menu-item "Connect Automatically" [checked]""")
    click(w, "Disconnect…")
    waitFor { host.hostStatus == HostStatus.Disconnected }
    click(w, "moreVertical")
    assertContains(render(w), """menu-item "Connect"""")
    click(w, "Remove…")
    // Remove… must delete the host entity and take its name off the page.
    waitFor { ShipHostEntity.all().isEmpty() }
    assertFalse("box" in render(w))
  }

  @Test
  fun `a failed connection shows its reason and description, offers Reconnect, is edited from its page, and fails on request`() = welcomeTest { w ->
    val host = addConnection(w, "flaky", DOWN)
    // DOWN exits without details, so the host must reach Failed and hold no connection.
    waitFor { host.hostStatus == HostStatus.Failed && host.connection == null }
    click(w, "Launcher: flaky")
    val page = render(w)
    // The failure page shows a reason that names the host, plus the command's own output as the
    // description.
    assertContains(page, "The launcher of flaky gave no connection details")
    assertContains(page, "no runtime here")
    click(w, "moreVertical")
    assertContains(render(w), """menu-item "Reconnect"""")
    click(w, "moreVertical")

    click(w, "Edit")
    // Editing the failed host's command to UP and then choosing Reconnect must bring the same
    // entity to Connected without adding a new one.
    type(w, "Command", UP)
    click(w, "Save")
    click(w, "Reconnect")
    waitFor { host.hostStatus == HostStatus.Connected }

    // The test-failure menu items are used under fleet.internal.mode; the property is process-wide
    // and cleared in finally.
    System.setProperty("fleet.internal.mode", "true")
    try {
      click(w, "moreVertical")
      click(w, "Simulate Test Failure")
      waitFor { host.hostStatus == HostStatus.Failed }
      click(w, "moreVertical")
      click(w, "Clear Test Failure")
      waitFor { host.hostStatus == HostStatus.Connected }
    }
    finally {
      System.clearProperty("fleet.internal.mode")
    }
  }

  @Test
  fun `the pane lists only hosts the UI can show, and tiles only supervisors with a form, by priority`() = welcomeTest { w ->
    loadPlugin(PluginName("views"), object : Plugin {
      override fun ContributionScope.load() {
        shipHostSupervisor(TestSupervisor("remote")) {
          name = "Remote"
          priority = ShipHostSupervisorPriority.SSH
          newConnectionRenderer { _, _ -> }
          hostRenderer { displayName { id, _ -> id } }
        }
        shipHostSupervisor(TestSupervisor("viewer")) { name = "Viewer"; hostRenderer { displayName { id, _ -> id } } }
      }
    })
    // A host of a plain TestSupervisor, which has no renderer here, must not be listed, while the
    // launcher host must be.
    TestSupervisor().registerHost("hidden", "")
    LauncherSupervisor.registerHost("shown", LauncherHost("shown", DOWN))
    val list = render(w)
    assertContains(list, "shown (shown)")
    assertFalse("hidden" in list)

    click(w, "New Connection")
    // Tiles are read as toggle labels in render order. Viewer has no form and is absent, and
    // Remote, with SSH priority, is expected before Launcher.
    val tiles = Regex("""toggle "(\w+)"""").findAll(render(w)).map { it.groupValues[1] }.toList()
    assertEquals(listOf("Remote", "Launcher"), tiles)
  }
}
