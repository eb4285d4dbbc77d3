package fleet.supervisor.impl.welcomescreen

import fleet.common.topology.Filesystem
import fleet.frontend.fsd.showOpenDialog
import fleet.frontend.layout.WindowEntity
import fleet.kernel.plugins.ContributionScope
import fleet.supervisor.api.ShipHostConnectionEntity
import fleet.supervisor.api.ShipHostEntity

private suspend fun openWelcomeScreenDialog(
    window: WindowEntity,
    filesystem: Filesystem,
    scope: ContributionScope,
    shipHost: ShipHostEntity,
    connection: ShipHostConnectionEntity,
) {
    // The dialog runs on the filesystem's host. Picked files go to the welcome-screen handler
    // bound to this window, ship host and connection.
    showOpenDialog(
        window,
        hostId = filesystem.hostId,
        onOpenFile = welcomeScreenOpenHandler(scope, window, shipHost, connection)
    )
}
