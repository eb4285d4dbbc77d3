/*
 * Inline workspace renaming for a recent-workspace row, with the shared WorkspaceRenameViewModel
 * deciding which workspace is being renamed. Either the context action or the input's renaming
 * state can start a rename.
 */
package fleet.supervisor.api.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.layout.outset
import fleet.frontend.ui.workspaces.workspaceRenameInput
import fleet.frontend.workspace.RecentWorkspace
import noria.NoriaContext
import noria.model.FleetActionIds
import noria.model.buildAction
import noria.state
import noria.ui.components.borderlessTransparentTextInputStyle
import noria.ui.core.boundary
import noria.ui.core.contextActions

@Composable
fun NoriaContext.WorkspaceRenameView(
  workspace: RecentWorkspace,
  viewModel: WorkspaceRenameViewModel,
  modifier: Modifier = Modifier
) {
  boundary {
    // Throws IllegalStateException if the workspace has no id, so only workspaces with an id can
    // be shown here.
    val workspaceId = checkNotNull(workspace.workspaceId)
    // Reading this state gives true only while the view model's current rename target equals this
    // workspace; writing true starts a rename, and writing false stops it only if this workspace
    // is still the target.
    val isRenaming =
      state(
        {
          viewModel.renameNow() == workspaceId
        }
      ) { renaming ->
        if (renaming) viewModel.startRenaming(workspace)
        else if (viewModel.renameNow() == workspaceId) viewModel.stopRenaming()
      }

    workspaceRenameInput(
      workspaceId = workspaceId,
      isRenaming = isRenaming,
      style = borderlessTransparentTextInputStyle(),
      modifier = modifier.outset(vertical = 4.dp),
      originalName = viewModel.originalName
    )
  }
}

fun Modifier.renameAction(
  workspace: RecentWorkspace,
  viewModel: WorkspaceRenameViewModel,
): Modifier =
  this.contextActions(
    buildAction(FleetActionIds.RenameWorkspace.id, "Rename…") {
      // Starts a rename for this workspace through the same view model.
      callback {
        viewModel.startRenaming(workspace)
      }
    }
  )
