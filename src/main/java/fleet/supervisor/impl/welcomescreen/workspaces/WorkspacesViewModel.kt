/*
 * Holds the state of the welcome screen's workspace list: which recent workspace is selected,
 * which one has its context menu open, and navigation between the recent list and the
 * clone-from-Git pane. Selection is shared by the list, the menu and focus. Opening a menu also
 * selects its workspace. List updates write their cursor back into the selection, which the
 * projection then reads to decide whether the list keeps its own state.
 */
package fleet.supervisor.impl.welcomescreen.workspaces

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

import fleet.compose.theme.layout.NavigationStack
import fleet.frontend.workspace.RecentWorkspace
import fleet.supervisor.api.components.WorkspaceRenameViewModel
import fleet.supervisor.api.components.WorkspaceSearchViewModel

import noria.NoriaContext
import noria.StateCell
import noria.state
import noria.ui.components.list.ListModel

class WorkspacesViewModel(
  val searchViewModel: WorkspaceSearchViewModel,
  val renameViewModel: WorkspaceRenameViewModel,
  val navigationStack: NavigationStack<WorkspacesNavigationPath>,
) {
  /**
   * Observable Compose state that starts at the first non-empty workspace in sorted order, or null
   * when there are none.
   */
  var selectedWorkspace: RecentWorkspace? by mutableStateOf(workspaces.firstOrNull())

  val contentFocusRequester = FocusRequester()

  /**
   * Only one workspace can have its menu open at a time, because opening another one replaces this
   * value.
   */
  private var currentPopupVisibleItem: RecentWorkspace? by mutableStateOf(null)

  val hasWorkspaces get() = workspaces.isNotEmpty()

  /**
   * Recomputed on every read with no caching: empty workspaces are dropped and the rest are
   * sorted, so hasWorkspaces and the initial selection see the same filtered list.
   */
  val workspaces: List<RecentWorkspace> get() = RecentWorkspace.all().filterNot { it.isEmpty() }.sorted()

  // Cell view of the popup visibility for the given workspace; writing to it opens or closes the menu.
  fun isMenuVisible(workspace: RecentWorkspace, noriaContext: NoriaContext): StateCell<Boolean> {
    return with(noriaContext) {
      state({ isMenuVisible(workspace) }) {
        if (it) setMenuVisible(workspace)
        else currentPopupVisibleItem = null
      }
    }
  }

  fun isMenuVisible(workspace: RecentWorkspace): Boolean {
    return currentPopupVisibleItem == workspace
  }

  fun setMenuVisible(workspace: RecentWorkspace) {
    // Focus moves to the content and the selection follows the menu's workspace, so opening a menu
    // also selects that item.
    contentFocusRequester.requestFocus()
    selectedWorkspace = workspace
    currentPopupVisibleItem = workspace
  }

  // An external request may name the pane to show, as {"path": "CloneFromGit"}.
  suspend fun handleExternalParameters(externalParams: Map<String, String>) {
    if (externalParams["path"] == WorkspacesNavigationPath.CloneFromGit.name) startCloneFromGit()
  }

  // The list keeps its own selection while its cursor is the selected workspace; otherwise it shows the selected workspace.
  fun listStateProjection(listState: StateCell<ListModel<RecentWorkspace>?>, state: ListModel<RecentWorkspace>?): ListModel<RecentWorkspace> =
    state?.takeIf { it.selectionCursor == selectedWorkspace } ?: ListModel(selectedWorkspace, selectedWorkspace, selectedWorkspace)

  fun onListStateUpdate(state: ListModel<RecentWorkspace>?, newState: ListModel<RecentWorkspace>): ListModel<RecentWorkspace> {
    // Writing the cursor back keeps listStateProjection returning the list's own model next time.
    // For example, moving the cursor from A to B sets selectedWorkspace to B, and because B equals
    // B the model is kept.
    selectedWorkspace = newState.selectionCursor
    return newState
  }

  fun startCloneFromGit() {
    // The check stops repeated requests, such as two external calls, from pushing CloneFromGit
    // twice.
    if (navigationStack.current != WorkspacesNavigationPath.CloneFromGit) {
      navigationStack.push(WorkspacesNavigationPath.CloneFromGit)
    }
  }
}

/**
 * The CloneFromGit name doubles as the value matched against the external "path" parameter.
 */
enum class WorkspacesNavigationPath { RecentWorkspaces, CloneFromGit }
