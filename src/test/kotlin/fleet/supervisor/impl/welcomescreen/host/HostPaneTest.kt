/*
 * Checks a launcher host's page in the welcome window. A recent workspace saved for the host is
 * listed while the host is still disconnected. After Connect, the page launches that workspace,
 * opens the open dialog and starts a new workspace on the host.
 */
package fleet.supervisor.impl.welcomescreen.host

import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipId
import fleet.dock.api.ShipState
import fleet.dock.connectors.ShipAvailability
import fleet.dock.connectors.SupervisedShipParams
import fleet.dock.connectors.SupervisedShipState
import fleet.frontend.fsd.OpenDialogEntity
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.supervisor.api.components.HostStatus
import fleet.supervisor.api.components.hostStatus
import fleet.supervisor.example.LauncherHost
import fleet.supervisor.example.LauncherShip
import fleet.supervisor.example.LauncherSupervisor
import fleet.supervisor.impl.ship.LaunchedShipEntity
import fleet.supervisor.impl.ship.registerHost
import fleet.supervisor.impl.welcomescreen.connections.UP
import fleet.supervisor.impl.welcomescreen.connections.welcomeTest
import fleet.util.openmap.SerializedValue
import fleet.util.serialization.defaultJson
import noria.standin.UiDriver.click
import noria.standin.UiDriver.render
import kotlin.test.Test
import kotlin.test.assertContains

class HostPaneTest {
  @Test
  fun `a host page connects its host, then opens its workspaces, the open dialog and a new workspace`() = welcomeTest { w ->
    val host = LauncherSupervisor.registerHost("box", LauncherHost("box", UP))
    val app = LauncherShip("/srv/app")
    // The recent entry is saved as a serialized SupervisedShipState that refers to this host's id
    // and the serialized LauncherShip, so the page can tie it to the host.
    val params = SupervisedShipParams("launcher", "launcher", host.hostId, SerializedValue.fromDeserializedValue(app, LauncherShip.serializer()))
    val state = SupervisedShipState(params, "box (box)", "Launcher", true, ShipAvailability.Ready)
    RecentShips.fromContext().add(ShipId("w1"), RecentShipInfo(ShipState("w1", listOf(app.path!!), defaultJson.encodeToString(SupervisedShipState.serializer(), state))))
    click(w, "Launcher: box")
    val page = render(w)
    // Before Connect, the page shows the disconnected notice, and the workspace for "/srv/app" is
    // listed as "app".
    assertContains(page, "Remote machine has been disconnected")
    assertContains(page, """text "app"""")

    click(w, "Connect")
    waitFor { host.hostStatus == HostStatus.Connected }
    click(w, "app")
    waitFor { LaunchedShipEntity.all().any { it.shipParams == app } }
    click(w, "Open…")
    // The dialog is cancelled rather than picked; the test only needs it to open.
    waitForNotNull { OpenDialogEntity.all().singleOrNull() }.cancel()
    click(w, "New Workspace…")
    // New Workspace… must launch a LauncherShip with a null path.
    waitFor { LaunchedShipEntity.all().any { it.shipParams == LauncherShip(null) } }
  }
}
