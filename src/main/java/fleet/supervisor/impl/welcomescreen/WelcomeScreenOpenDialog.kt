/*
 * Shows a file-system dialog for the given host in a window; when a path is picked, the ship host
 * connection launches a ship on that directory in the same window. The callback is built
 * separately and captures the scope, window and connection.
 */
package fleet.supervisor.impl.welcomescreen

import fleet.common.topology.Filesystem
import fleet.frontend.fsd.showOpenDialog
import fleet.frontend.layout.WindowEntity
import fleet.kernel.plugins.ContributionScope
import fleet.supervisor.api.ShipHostConnectionEntity
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.impl.ship.launchShip

internal suspend fun openWelcomeScreenDialog(
    window: WindowEntity,
    filesystem: Filesystem,
    scope: ContributionScope,
    shipHost: ShipHostEntity,
    connection: ShipHostConnectionEntity,
) {
    // The dialog is tied to the filesystem's host, so paths come from that machine.
    showOpenDialog(
        window,
        hostId = filesystem.hostId,
        onOpenFile = welcomeScreenOpenHandler(scope, window, shipHost, connection)
    )
}

// Opens the picked folder as a workspace on the host's connection, in the window the dialog was shown in.
private fun welcomeScreenOpenHandler(
    scope: ContributionScope,
    window: WindowEntity,
    shipHost: ShipHostEntity,
    connection: ShipHostConnectionEntity,
): suspend (String) -> Unit = { path ->
    connection.launchShip(scope.contributorScope, window.id, directory = path)
}
