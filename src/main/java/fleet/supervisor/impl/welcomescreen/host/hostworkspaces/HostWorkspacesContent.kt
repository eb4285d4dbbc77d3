/*
 * Builds the list model for a host's workspaces on the welcome screen. Each workspace becomes a
 * searchable, selectable row that shows its name (or an inline rename editor), its short path and
 * a "more" button that opens a popup menu. hostWorkspacesListModel maps the view model's
 * workspaces through remoteWorkspacesListItems, whose render lambdas draw RemoteWorkspaceItemView.
 * That row attaches click, copy-path, delete and rename actions, and the menu items receive the
 * ActionContextCollector registered on the more button. HostViewModel's connection flag, rename
 * state and menu visibility drive dimming and highlighting.
 */
package fleet.supervisor.impl.welcomescreen.host.hostworkspaces

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.ItemOpts
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.ghostButtonStyle
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.components.modifiers.clickable
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.icons.IconKeys
import fleet.frontend.LocalPluginScope
import fleet.frontend.ui.components.actionMenuItem
import fleet.frontend.workspace.RecentWorkspace
import fleet.frontend.workspace.displayName
import fleet.frontend.workspace.shortPath
import fleet.supervisor.api.components.WelcomeScreenListItemSubtitleView
import fleet.supervisor.api.components.WelcomeScreenListItemTitleView
import fleet.supervisor.api.components.WelcomeScreenListItemView
import fleet.supervisor.api.components.WorkspaceRenameView
import fleet.supervisor.api.components.renameAction
import fleet.supervisor.api.components.speedSearchOptions
import fleet.supervisor.impl.welcomescreen.host.HostViewModel
import fleet.supervisor.impl.welcomescreen.workspaces.WorkspaceActionId
import fleet.supervisor.impl.welcomescreen.workspaces.recents.copyPathAction
import fleet.supervisor.impl.welcomescreen.workspaces.recents.deleteWorkspaceAction
import fleet.supervisor.impl.welcomescreen.workspaces.recents.textToMatch

import noria.NoriaContext
import noria.remember
import noria.model.FleetActionIds
import noria.model.performAction
import noria.ui.withModifier
import noria.ui.components.iconPopupButton
import noria.ui.components.list.ListItem
import noria.ui.components.list.ListModel
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.defaultListItemSpacing
import noria.ui.components.list.listModel
import noria.ui.core.ActionContextCollector
import noria.ui.core.actionContextCollector
import noria.ui.core.boundary
import noria.windowManagement.api.MouseButton

@Composable
fun NoriaContext.hostWorkspacesListModel(viewModel: HostViewModel): ListModel<RecentWorkspace> {
  // Read during composition so the activation handler below gets the plugin scope without reading
  // the composition local itself.
  val pluginScope = LocalPluginScope.current
  val workspaces = remoteWorkspacesListItems(
    workspaces = viewModel.workspaces,
    viewModel = viewModel,
  )

  // Selection and speed search come from the options, while activating an item is delegated to
  // WorkspacesContentListActions.
  return listModel(
    items = workspaces,
    options = ListViewOptions(
      isSelectionEnabled = true,
      speedSearchOptions = speedSearchOptions(viewModel.searchViewModel),
      itemSpacing = defaultListItemSpacing(),
    ),
    onActivate = WorkspacesContentListActions(pluginScope),
  )
}

@Composable
private fun remoteWorkspacesListItems(
  workspaces: Collection<RecentWorkspace>,
  viewModel: HostViewModel,
): List<ListItem<RecentWorkspace>> {
  // The workspace eid is passed as both the first and third argument, and textToMatch is the text
  // that speed search filters against.
  return workspaces.map { workspace ->
    ListItem(
      workspace.eid,
      workspace,
      workspace.eid,
      textToMatch = workspace.textToMatch,
    ) { opts ->
      // Dim the items while the host is not connected.
      val modifier = if (!viewModel.isConnected) Modifier.alpha(0.4f) else Modifier
      RemoteWorkspaceItemView(workspace, viewModel, opts, modifier)
    }
  }
}

@Composable
private fun NoriaContext.RemoteWorkspaceItemView(
  workspace: RecentWorkspace,
  viewModel: HostViewModel,
  opts: ItemOpts,
  modifier: Modifier = Modifier,
): Unit = boundary {
  // Chooses between the rename editor and the plain title below, and also suppresses hover
  // colouring.
  val isRenaming = viewModel.renameViewModel.isRenaming(workspace)

  val isMenuVisible = viewModel.isMenuVisible(workspace)
  // Keep the item highlighted while its menu is open and drop hover highlighting while renaming.
  val colors = itemCellColors(object : ItemOpts by opts {
    override val isHovered: Boolean get() = opts.isHovered && !isRenaming
    // For example, a hovered row being renamed gets non-hover colours, and an unselected row whose
    // menu is open is coloured as selected.
    override val isSelected: Boolean get() = opts.isSelected || isMenuVisible
  })

  // The incoming modifier (possibly the dimming alpha) comes first so it covers the whole row. The
  // background precedes padding so the rounded fill spans the padded area, and right clicks also
  // fire onClick.
  val itemModifier = modifier
    .focusGroup()
    .clickable(
      onClick = { viewModel.openWorkspace(workspace) },
      alsoOnMouseClicks = MouseButton.Right,
    )
    .copyPathAction(workspace)
    .deleteWorkspaceAction(workspace)
    .renameAction(workspace, viewModel.renameViewModel)
    .background(colors.fill, shape = RoundedCornerShape(8.dp))
    .padding(horizontal = 12.dp, vertical = 8.dp)
  WelcomeScreenListItemView(
    modifier = itemModifier,
    title = {
      Box(Modifier.weight(1f).height(ghostButtonStyle().decorations.height), contentAlignment = Alignment.CenterStart) {
        if (isRenaming) {
          WorkspaceRenameView(
            workspace = workspace,
            viewModel = viewModel.renameViewModel,
          )
        }
        else {
          WelcomeScreenListItemTitleView(text = workspace.displayName, color = colors.text)
        }
      }
    },
    subtitle = {
      WelcomeScreenListItemSubtitleView(text = workspace.shortPath(), color = colors.secondaryText)
    },
    more = {
      if (opts.isHovered || opts.isSelected || opts.isCursor || isMenuVisible) {
        RemoteWorkspaceItemMoreView(workspace, viewModel)
      }
    },
  )
}

@Composable
private fun NoriaContext.RemoteWorkspaceItemMoreView(
  workspace: RecentWorkspace,
  viewModel: HostViewModel,
  modifier: Modifier = Modifier,
) = boundary {
  // remember keeps one collector across recompositions, so the popup's menu items resolve against
  // the context gathered by this button's modifier chain.
  val actionContextCollector = remember { ActionContextCollector() }

  withModifier(
    modifier
      .actionContextCollector(actionContextCollector)
      .tooltip("More…")
  ) {
    iconPopupButton(
      icon = IconKeys.moreVertical,
      isActive = viewModel.isMenuVisible(workspace, this),
    ) {
      WorkspaceMorePopupView(workspace, actionContextCollector)
    }
  }
}

@Composable
private fun NoriaContext.WorkspaceMorePopupView(
  workspace: RecentWorkspace,
  actionContextCollector: ActionContextCollector,
  modifier: Modifier = Modifier,
) {
  val locations = workspace.locations
  Menu(buildList {
    // Copy Path and its separator are only offered when the workspace has at least one location.
    if (locations.isNotEmpty()) {
      add(actionMenuItem(WorkspaceActionId.CopyWorkspacePath.id, actionContextCollector))
      add(MenuItem.Separator)
    }

    // Rename is always listed, resolved through the same collector as Copy Path.
    add(actionMenuItem(FleetActionIds.RenameWorkspace.id, actionContextCollector))
    // Remove is built directly with dangerous text colour and performs the delete action by id
    // instead of going through actionMenuItem.
    add(MenuItem.Action("Remove from Recents", textColor = ThemeKeys.textDangerous, action = { performAction(it, WorkspaceActionId.DeleteWorkspace.id) }))
  }, modifier)
}
