/*
 * Supplies the welcome screen's Workspaces pane: an empty-state item stored as an extension
 * entity, its Open… action, and a rounded row wrapper for list items. Registering first reports
 * the action, then creates the entity keyed by the item's own key. Running the action shows a
 * local open dialog (no host id) in a saga on the contributor scope, then opens the chosen folder
 * as a local workspace in the same window.
 */
package fleet.supervisor.impl.welcomescreen.workspaces

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.surface
import fleet.frontend.actions.reportedActions
import fleet.frontend.actions.windowEntity
import fleet.frontend.fsd.showOpenDialog
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.saga
import fleet.supervisor.api.WelcomeScreenItemExtensionEntity
import fleet.supervisor.impl.welcomescreen.workspaces.recents.openLocalWorkspace

import noria.NoriaContext
import noria.model.Action
import noria.model.CommonTrigger
import noria.model.buildAction
import noria.ui.components.list.ListItemOpts

@Composable
fun NoriaContext.roundedBorderListItem(
  opts: ListItemOpts,
  builder: @Composable RowScope.(itemCellColors: ItemCellColors) -> Unit
) {
  val itemCellColors = itemCellColors(opts)
  // Modifier order matters: the bottom padding comes before the surface, so it forms a gap between
  // rows, while the later padding sits inside the rounded border.
  Row(modifier = Modifier.padding(bottom = 4.dp).surface(
    fill = itemCellColors.fill,
    thickness = Thickness.Regular,
    borderColor = itemCellColors.border,
    shape = RoundedCornerShape(8.dp)
  )
    .padding(horizontal = 12.dp, vertical = 8.dp)) {
    // The builder gets the same colors used for the fill and border, so its content can match the
    // row's state.
    builder(itemCellColors)
  }
}

fun ContributionScope.workspacesEmptyStateItem() {
  reportedActions(workspacesEmptyStateAction)
  new(WelcomeScreenItemExtensionEntity) {
    it[WelcomeScreenItemExtensionEntity.keyAttr] = WorkspacesEmptyStateItem.key()
    it[WelcomeScreenItemExtensionEntity.itemAttr] = WorkspacesEmptyStateItem
  }
}

// Open… of the Workspaces pane: the folder picked in the local open dialog opens as a local workspace in that window.
private val ContributionScope.workspacesEmptyStateAction: Action
  get() = buildAction(WorkspaceActionId.Open.id, "Open…", perform = {
    val window = actionContext.windowEntity
    contributorScope.saga { showOpenDialog(window, hostId = null) { path -> openLocalWorkspace(listOf(path), window.id) } }
  }) { shortcut(CommonTrigger.Open) }
