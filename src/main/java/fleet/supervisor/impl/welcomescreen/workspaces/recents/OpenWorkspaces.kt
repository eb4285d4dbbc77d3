package fleet.supervisor.impl.welcomescreen.workspaces.recents

import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.SupervisedShipParams
import fleet.dock.connectors.empty
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.connectors.launchShip
import fleet.dock.connectors.withWindowIdToReuse
import fleet.frontend.actions.windowEntity
import fleet.frontend.layout.tryMarkWindowReused
import fleet.frontend.workspace.RecentWorkspace
import fleet.kernel.rete.Rete
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.SupervisorKey
import fleet.supervisor.impl.ship.connect
import fleet.supervisor.impl.ship.launchShip
import fleet.supervisor.impl.ship.supervisorEntityForKey

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext

import noria.ClosureContext
import noria.windowManagement.extensions.clipboardText
import noria.windowManagement.extensions.windowManager

/**
 * Reopens each workspace in the window it was activated from: a local one by the dock, a remote one on its host.
 */
suspend fun ClosureContext.openWorkspaces(workspaces: List<RecentWorkspace>) = coroutineScope {
  val windowId = actionContext.windowEntity.id
  for (workspace in workspaces) openWorkspace(workspace, windowId)
}

// Reopens [workspace] under its ship id, in the window [windowId] when one is given; a remote one of an unknown host opens nothing.
internal suspend fun CoroutineScope.openWorkspace(workspace: RecentWorkspace, windowId: Long?) {
  val params = workspace.remoteStatus?.supervisedShipParams ?: return openLocalWorkspace(workspace.locations, windowId, workspace.shipId)
  val host = ShipHostEntity.bySupervisorKey(SupervisorKey(params.supervisorKey)).firstOrNull { it.hostId == params.hostId } ?: return
  openRemoteWorkspace(host, params, workspace.shipId, windowId)
}

// Launches the ship on [host], connecting the host first when it has no connection.
internal suspend fun CoroutineScope.openRemoteWorkspace(host: ShipHostEntity, params: SupervisedShipParams, shipId: ShipId, windowId: Long?) {
  val supervisor = supervisorEntityForKey(host.supervisorKey) ?: return
  val connection = host.connection ?: host.connect(supervisor, coroutineContext[Rete]!!)
  connection.launchShip(this, windowId, shipParams = params.shipParams.get(supervisor.supervisor.shipParamsSerializer), shipId = shipId)
}

internal suspend fun openLocalWorkspace(roots: List<String>, windowId: Long?, shipId: ShipId? = null) {
  launchShip(ShipScope.fromContext(), getDefaultShipDescriptor(currentCoroutineContext()), LocalWorkspaceParams.type, LocalWorkspaceParams.serializer(),
             LocalWorkspaceParams(roots), TransientShipParameters.empty().withWindowIdToReuse(windowId?.let { tryMarkWindowReused(it) }), shipId).await()
}

fun copyWorkspacePath(workspace: RecentWorkspace) {
  windowManager().clipboardText = workspace.locations.joinToString("\n")
}
