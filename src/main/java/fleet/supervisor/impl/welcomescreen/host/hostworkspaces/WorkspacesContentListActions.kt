package fleet.supervisor.impl.welcomescreen.host.hostworkspaces

import fleet.frontend.workspace.RecentWorkspace
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.supervisor.impl.welcomescreen.workspaces.recents.openWorkspaces

import noria.model.Propagate
import noria.ui.components.list.ListHandler

// The host list's onActivate: opens the activated workspaces as the recents list does.
fun WorkspacesContentListActions(pluginScope: PluginScope): ListHandler<RecentWorkspace> = { items ->
  pluginScope.saga { openWorkspaces(items) }
  Propagate.STOP
}
