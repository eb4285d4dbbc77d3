/*
 * Maps each workspace action on the welcome screen to its action id string.
 */
package fleet.supervisor.impl.welcomescreen.workspaces

import noria.model.ActionId

enum class WorkspaceActionId(val id: ActionId) {
  CloneFromGit(ActionId("workspaces.clone.from.git")),
  CopyWorkspacePath(ActionId("workspaces.copy.path")),
  DeleteWorkspace(ActionId("workspaces.delete")),
  /**
   * This id lacks the "workspaces." prefix that the other ids share.
   */
  EditConnection(ActionId("edit-connection")),
  Open(ActionId("workspaces.open")),
}
