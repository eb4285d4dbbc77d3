/*
 * Keeps track, in Compose state, of which recent workspace is being renamed, if any, so readers
 * recompose when it changes. startRenaming saves the workspace's current display name as
 * originalName. stopRenaming clears the workspace but leaves originalName as it was.
 */
package fleet.supervisor.api.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import fleet.frontend.workspace.RecentWorkspace
import fleet.frontend.workspace.displayName

class WorkspaceRenameViewModel {

  private var workspace: RecentWorkspace? by mutableStateOf(null)

  var originalName: String by mutableStateOf("")
    private set

  fun renameNow() = workspace?.workspaceId

  fun isRenaming(workspace: RecentWorkspace): Boolean = this.workspace == workspace

  fun startRenaming(workspace: RecentWorkspace) {
    originalName = workspace.displayName
    this.workspace = workspace
  }

  fun stopRenaming() {
    workspace = null
  }
}
