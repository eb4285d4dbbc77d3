/*
 * Supplies the welcome screen's workspaces entry, with its key, folder icon and label, and a
 * detail view that switches between recent workspaces and cloning from git. The detail view
 * remembers a navigation stack that starts on recent workspaces, plus a view model built around
 * that stack. Incoming external parameters are passed to the view model, and whichever navigation
 * path the view model's stack exposes is rendered.
 */
package fleet.supervisor.impl.welcomescreen.workspaces

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

import fleet.compose.theme.ThemeKey
import fleet.compose.theme.layout.NavigationView
import fleet.compose.theme.layout.rememberNavigationStack
import fleet.dock.connectors.WelcomeScreenItemKey
import fleet.supervisor.api.WelcomeScreenItem
import fleet.supervisor.api.components.WorkspaceRenameViewModel
import fleet.supervisor.api.components.WorkspaceSearchViewModel

import fleet.supervisor.impl.welcomescreen.workspaces.clonefromgit.CloneFromGit
import fleet.supervisor.impl.welcomescreen.workspaces.recents.RecentWorkspaces

import noria.NoriaContext

internal object WorkspacesEmptyStateItem : WelcomeScreenItem {

  override fun key(): WelcomeScreenItemKey.RecentWorkspaces = WelcomeScreenItemKey.RecentWorkspaces

  override fun icon(): ThemeKey<String> = ThemeKey("icons.folder")

  override fun name(): String = "Workspaces"

  @Composable
  override fun NoriaContext.renderDetail(externalParams: Map<String, String>) {
    val navigationState = rememberNavigationStack(WorkspacesNavigationPath.RecentWorkspaces)
    // With no remember keys, the view model and its search and rename models are built once and
    // then kept across recompositions, so their state survives.
    val viewModel = remember { WorkspacesViewModel(WorkspaceSearchViewModel(), WorkspaceRenameViewModel(), navigationState) }
    // Keyed on the parameter map, so this runs on first composition and again whenever a different
    // map arrives.
    LaunchedEffect(externalParams) {
      viewModel.handleExternalParameters(externalParams)
    }
    NavigationView(viewModel.navigationStack) { path ->
      when (path) {
        WorkspacesNavigationPath.RecentWorkspaces -> RecentWorkspaces(viewModel)
        WorkspacesNavigationPath.CloneFromGit -> CloneFromGit()
      }
    }
  }
}
