/*
 * Builds the welcome screen's list of recent workspaces: the list model, each row's look, its
 * context and popup menu actions, and the text that speed search matches against.
 * recentWorkspacesListModel takes its rows from workspacesListItems and sends list state through
 * the view model. When a row is activated, it selects the matching remote host in the sidebar and
 * opens the workspaces in a saga. Each row is drawn by WorkspaceItemView, which derives its colors
 * from list, rename and menu state and adds a remote label and a "more" popup. The popup's menu
 * items refer to the same action ids that copyPathAction, deleteWorkspaceAction and renameAction
 * register on the cursor row.
 */
package fleet.supervisor.impl.welcomescreen.workspaces.recents

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.core.EaseIn
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.noriaComposed
import androidx.compose.ui.platform.LocalFileManager
import androidx.compose.ui.unit.dp

import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.common.fs.collapseUserHomeIfConnected
import fleet.compose.theme.theme
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.ItemOpts
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.ghostButtonStyle
import fleet.compose.theme.components.modifiers.clickable
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.LocalPluginScope
import fleet.frontend.fsd.localFileAddress
import fleet.frontend.icons.IconKeys
import fleet.frontend.ui.components.actionMenuItem
import fleet.frontend.workspace.RecentWorkspace
import fleet.frontend.workspace.WorkspaceRemoteStatus
import fleet.frontend.workspace.displayName
import fleet.frontend.workspace.isRenamed
import fleet.frontend.workspace.shortPath
import fleet.kernel.saga
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.SupervisorKey
import fleet.supervisor.api.components.WelcomeScreenListItemSubtitleView
import fleet.supervisor.api.components.WelcomeScreenListItemTitleView
import fleet.supervisor.api.components.WelcomeScreenListItemView
import fleet.supervisor.api.components.WorkspaceRenameView
import fleet.supervisor.api.components.renameAction
import fleet.supervisor.api.components.speedSearchOptions
import fleet.supervisor.impl.welcomescreen.WelcomeScreenActionId
import fleet.supervisor.impl.welcomescreen.WelcomeScreenInternalDataKeys
import fleet.supervisor.impl.welcomescreen.host.toWelcomeScreenItemKey
import fleet.supervisor.impl.welcomescreen.workspaces.WorkspaceActionId
import fleet.supervisor.impl.welcomescreen.workspaces.WorkspacesViewModel

import com.jetbrains.rhizomedb.exists

import noria.NoriaContext
import noria.lens
import noria.model.FleetActionIds
import noria.model.Propagate
import noria.model.buildAction
import noria.model.performAction
import noria.ui.components.iconPopupButton
import noria.ui.components.list.ListItem
import noria.ui.components.list.ListItemOpts
import noria.ui.components.list.ListModel
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.defaultListItemSpacing
import noria.ui.components.list.defaultListState
import noria.ui.components.list.listModel
import noria.ui.core.ActionContextCollector
import noria.ui.core.actionContextCollector
import noria.ui.core.boundary
import noria.ui.core.contextActions
import noria.windowManagement.api.MouseButton
import noria.windowManagement.extensions.displayName
import noria.windowManagement.extensions.revealFileInManager

/**
 * Creates the list model behind the recent workspaces list; selection, search and activation all
 * go through the given view model and action context collector.
 */
@Composable
fun NoriaContext.recentWorkspacesListModel(
    viewModel: WorkspacesViewModel,
    actionContextCollector: ActionContextCollector,
): ListModel<RecentWorkspace> {
    // Read during composition because onActivate runs later, outside composition, and needs this
    // scope to launch the saga.
    val pluginScope = LocalPluginScope.current
    // The lens reads list state through viewModel.listStateProjection and writes every change
    // through onListStateUpdate, so the view model sees and can reshape selection and cursor
    // updates instead of the list holding them alone.
    val listState = defaultListState<RecentWorkspace>()
    return listModel(
        items = workspacesListItems(viewModel),
        listState = lens(
            listState,
            { state -> viewModel.listStateProjection(listState, state) },
            { state, newState -> viewModel.onListStateUpdate(state, newState) }
        ),
        options = ListViewOptions(
            isSelectionEnabled = true,
            speedSearchOptions = speedSearchOptions(viewModel.searchViewModel),
            itemSpacing = defaultListItemSpacing()
        ),
        onActivate = { items ->
            // Select the sidebar host of the first activated workspace that runs on a known remote host
            items.firstNotNullOfOrNull { entry ->
                entry.remoteStatus?.supervisedShipParams?.let { params ->
                    ShipHostEntity.bySupervisorKey(SupervisorKey(params.supervisorKey)).firstOrNull { it.hostId == params.hostId }
                }
            }?.toWelcomeScreenItemKey()?.let { key ->
                performAction(
                    actionContextCollector.collectActionContext().put(WelcomeScreenInternalDataKeys.sideBarKey, key),
                    WelcomeScreenActionId.SelectSideBarItem.id
                )
            }
            pluginScope.saga {
                // The explicit label makes openWorkspaces run on the receiver of the onActivate
                // lambda, not on the receiver of the saga block.
                this@listModel.openWorkspaces(items)
            }
            Propagate.STOP
        },
    )
}

/**
 * Turns each workspace in the view model into a list row, keyed by its entity id, with textToMatch
 * used for speed search.
 */
@Composable
fun workspacesListItems(viewModel: WorkspacesViewModel): List<ListItem<RecentWorkspace>> {
    return viewModel.workspaces.map { workspace ->
        ListItem(
            workspace,
            workspace,
            workspace.eid,
            textToMatch = workspace.textToMatch,
            content = { opts ->
                if (workspace.exists()) {
                    // A workspace entity can stop existing while the list still holds it, for
                    // example just after it is removed from recents, so such rows draw nothing.
                    WorkspaceItemView(workspace, viewModel, opts)
                }
            }
        )
    }
}

/**
 * Draws one row: an editable or plain title, the shortened path as subtitle, and the trailing
 * remote label and menu button.
 */
@Composable
private fun NoriaContext.WorkspaceItemView(workspace: RecentWorkspace, viewModel: WorkspacesViewModel, opts: ListItemOpts, modifier: Modifier = Modifier) =
    boundary {
        val isRenaming = viewModel.renameViewModel.isRenaming(workspace)
        val isMenuVisible = viewModel.isMenuVisible(workspace)
        // While the row is being renamed it is drawn as selected, and while its menu is open it is
        // drawn as hovered, so the row stays highlighted even when the list itself has moved focus
        // or the pointer has left.
        val colors = welcomeScreenItemCellColors(object : ItemOpts {
            override val isSelected: Boolean get() = opts.isSelected || isRenaming
            override val isFocused: Boolean get() = opts.isFocused
            override val isHovered: Boolean get() = opts.isHovered || isMenuVisible
        })

        // A right click marks this workspace's menu as visible in the view model; that flag feeds
        // both the hovered colors and the active state of the more button.
        val contextMenuModifier = modifier
            .clickable(onClick = { viewModel.setMenuVisible(workspace) }, mouseButton = MouseButton.Right)
            .let {
                // Only the cursor row adds the copy, delete and rename context actions, so each of
                // these action ids resolves to exactly one workspace.
                if (opts.isCursor) {
                    it.copyPathAction(workspace).deleteWorkspaceAction(workspace).renameAction(
                        workspace,
                        viewModel.renameViewModel
                    )
                }
                else it
            }

        WelcomeScreenListItemView(
            title = {
                Box(modifier = Modifier.weight(1f).height(ghostButtonStyle().decorations.height),
                    contentAlignment = Alignment.CenterStart) {
                    when {
                        // While renaming, an inline editor replaces the title and is laid out in
                        // the same fixed height box as the title.
                        isRenaming -> { WorkspaceRenameView(workspace, viewModel.renameViewModel) }
                        else -> { WelcomeScreenListItemTitleView(workspace.displayName, colors.text, matcher = opts.matcher)  }
                    }
                }
            },
            subtitle = {
                WelcomeScreenListItemSubtitleView(workspace.shortPath(), colors.secondaryText, matcher = opts.matcher)
            },
            modifier = contextMenuModifier.background(colors.fill, shape = RoundedCornerShape(6.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            more = {
                val remoteStatus = workspace.remoteStatus

                val isActive = opts.isHovered || opts.isSelected || opts.isCursor || isMenuVisible
                if (isActive || remoteStatus != null) {
                    // Drawn for every remote workspace, so its label is always visible, and for a
                    // local workspace only while the row is hovered, selected, under the cursor or
                    // has its menu open.
                    WorkspaceItemMoreView(isActive, remoteStatus, workspace, viewModel)
                }
            }
        )
    }

/**
 * Lays out the optional remote label followed by the more button.
 */
@Composable
private fun NoriaContext.WorkspaceItemMoreView(isActive: Boolean, remoteStatus: WorkspaceRemoteStatus?, workspace: RecentWorkspace, viewModel: WorkspacesViewModel, modifier: Modifier = Modifier) = boundary {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        if (remoteStatus != null) {
            // Placed outside AnimatedVisibility, so the label stays visible when the button hides.
            WorkspaceRemoteLabel(remoteStatus)
        }

        // For local workspaces the button is always visible within this view; for remote ones it
        // fades and expands in over 150 ms only while the row is active, and shrinks out again
        // afterwards.
        AnimatedVisibility(visible = remoteStatus == null || isActive,
            enter = fadeIn(tween(150, easing = EaseOut)) + expandHorizontally(tween(150, easing = EaseOut)),
            exit = fadeOut(tween(150, easing = EaseIn)) + shrinkHorizontally(tween(150, easing = EaseIn))
        ) {
            // Remembered so that one collector survives recomposition; the popup's menu items use
            // it to gather action context from where the button sits.
            val actionContextCollector = remember { ActionContextCollector() }
            iconPopupButton(
                icon = IconKeys.moreVertical,
                modifier = Modifier.actionContextCollector(actionContextCollector).tooltip("More\u2026").padding(start = 6.dp),
                isActive = viewModel.isMenuVisible(workspace, this)) {
                WorkspaceMorePopupView(workspace, actionContextCollector)
            }
        }
    }
}

/**
 * Shows the remote host type as a small colored pill.
 */
@Composable
private fun NoriaContext.WorkspaceRemoteLabel(remoteStatus: WorkspaceRemoteStatus, modifier: Modifier = Modifier) = boundary {
    // Maps the supervisor name to a background key; "CodeCanvas" uses the Space keys, and any
    // unlisted name falls back to the WSL colors. The text color below follows the same mapping,
    // so each name keeps a matching pair.
    val backgroundColor = when (remoteStatus.supervisorName) {
        "SSH" -> ThemeKeys.remoteLabelBackgroundSSH
        "CodeCanvas" -> ThemeKeys.remoteLabelBackgroundSpace
        "WSL" -> ThemeKeys.remoteLabelBackgroundWSL
        "Docker" -> ThemeKeys.remoteLabelBackgroundDocker
        else -> ThemeKeys.remoteLabelBackgroundWSL
    }
    val textColor = when (remoteStatus.supervisorName) {
        "SSH" -> ThemeKeys.remoteLabelTextSSH
        "CodeCanvas" -> ThemeKeys.remoteLabelTextSpace
        "WSL" -> ThemeKeys.remoteLabelTextWSL
        "Docker" -> ThemeKeys.remoteLabelTextDocker
        else -> ThemeKeys.remoteLabelTextWSL
    }
    UiText(
        remoteStatus.displayName(),
        color = theme[textColor],
        style = TextStyleKeys.small,
        modifier = modifier.background(
            color = theme[backgroundColor],
            shape = RoundedCornerShape(4.dp)
        ).padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/**
 * Builds the more popup's menu for one workspace.
 */
@Composable
private fun NoriaContext.WorkspaceMorePopupView(workspace: RecentWorkspace, actionContextCollector: ActionContextCollector, modifier: Modifier = Modifier) {
    val locations = workspace.locations
    val fileManager = LocalFileManager.current

    val items = buildList {
        // With no locations there is nothing to reveal or copy, so the menu falls back to just
        // rename and remove.
        if (locations.isNotEmpty()) {
            // "Open in …" is added only when a file manager is available and the workspace is
            // local, since remote locations cannot be revealed on this machine; it reveals every
            // location in turn.
            fileManager?.let { fm ->
                if (workspace.remoteStatus == null) {
                    add(
                        MenuItem.Action("Open in ${fm.displayName}",
                            action = {
                                locations.forEach { location -> revealFileInManager(fm, location) }
                            }
                        )
                    )
                }
            }
            // Copy path is an action id looked up through the collector instead of a direct
            // callback, so it uses the action registered by copyPathAction.
            add(actionMenuItem(WorkspaceActionId.CopyWorkspacePath.id, actionContextCollector))
            add(MenuItem.Separator)
        }
        // Rename and remove are always present, whatever the locations.
        add(actionMenuItem(FleetActionIds.RenameWorkspace.id, actionContextCollector))
        add(
            MenuItem.Action(title = "Remove from Recents",
                action = { context -> performAction(context, WorkspaceActionId.DeleteWorkspace.id) },
                textColor = ThemeKeys.textDangerous)
        )
    }
    Menu(items, modifier = modifier)
}

/**
 * Registers the remove-from-recents context action; its callback deletes the workspace in a saga
 * on the plugin scope, not on the UI path.
 */
fun Modifier.deleteWorkspaceAction(workspace: RecentWorkspace): Modifier = noriaComposed { noriaContext ->
    with(noriaContext) {
        val pluginScope = LocalPluginScope.current
        contextActions(
            buildAction(WorkspaceActionId.DeleteWorkspace.id, "Remove from Recents") {
                callback { pluginScope.saga { workspace.delete() } }
            }
        )
    }
}

/**
 * Registers the copy path context action, which copies the workspace path in a saga on the plugin
 * scope.
 */
fun Modifier.copyPathAction(workspace: RecentWorkspace): Modifier = noriaComposed { noriaContext ->
    with(noriaContext) {
        val pluginScope = LocalPluginScope.current
        contextActions(
            buildAction(WorkspaceActionId.CopyWorkspacePath.id, "Copy Path") {
                callback { pluginScope.saga { copyWorkspacePath(workspace) } }
            }
        )
    }
}

/**
 * Speed search text: the prettified locations followed by the display name, joined by spaces.
 */
val RecentWorkspace.textToMatch: String get() = (prettifiedLocation() + displayName).joinToString(" ")

/**
 * Each location that parses as a local ProtocolPath is turned into a file address with the user
 * home collapsed; any path that does not parse is kept as it is.
 */
private fun RecentWorkspace.prettifiedLocation(): List<String> = locations.let { paths ->
    paths.map { path ->
        ProtocolPath.ofOrNull(path, Os.local())?.let { protocolPath -> localFileAddress(protocolPath).collapseUserHomeIfConnected() } ?: path
    }
}.let { paths ->
    if (!isRenamed && paths.size == 1 && paths.single().endsWith(displayName)) {
        // Drops the trailing display name so it is not matched twice; for example, a single
        // location p/app with display name app becomes p/, giving the match text "p/ app". Renamed
        // workspaces and workspaces with several locations keep their full paths.
        listOf(paths.single().dropLast(displayName.length))
    }
    else {
        paths
    }
}

/**
 * Chooses row colors with this precedence: selected and focused, then selected, then hovered, then
 * default. Secondary text uses textSecondary in every state.
 */
@Composable
private fun NoriaContext.welcomeScreenItemCellColors(opts: ItemOpts): ItemCellColors = when {
    opts.isSelected && opts.isFocused -> {
        ItemCellColors(
            text = theme[ThemeKeys.listItemTextFocused],
            secondaryText = theme[ThemeKeys.textSecondary],
            fill = theme[ThemeKeys.listItemBackgroundFocused],
            border = theme[ThemeKeys.listItemBorderFocused]
        )
    }
    opts.isSelected -> {
        ItemCellColors(
            text = theme[ThemeKeys.listItemTextSelected],
            secondaryText = theme[ThemeKeys.textSecondary],
            fill = theme[ThemeKeys.listItemBackgroundSelected],
            border = theme[ThemeKeys.listItemBorderSelected]
        )
    }
    opts.isHovered -> {
        ItemCellColors(
            text = theme[ThemeKeys.listItemTextHovered],
            secondaryText = theme[ThemeKeys.textSecondary],
            fill = theme[ThemeKeys.listItemBackgroundHovered],
            border = theme[ThemeKeys.listItemBorderHovered]
        )
    }
    else -> {
        ItemCellColors(
            text = theme[ThemeKeys.listItemTextDefault],
            secondaryText = theme[ThemeKeys.textSecondary],
            fill = theme[ThemeKeys.listItemBackgroundDefault],
            border = theme[ThemeKeys.listItemBorderDefault]
        )
    }
}
