/*
 * Renders the recent-workspaces pane of the welcome screen: a header and quick actions, a list
 * built from the view model, a search field while searching, and a closable banner. One remembered
 * ActionContextCollector is both attached to the pane's modifier and passed to the list model, so
 * both use the same instance. The view model's search flag switches between the header mode and
 * the search mode.
 */
package fleet.supervisor.impl.welcomescreen.workspaces.recents

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester

import fleet.compose.foundation.autoFocus
import fleet.compose.foundation.defaultFocusOnEnter
import fleet.supervisor.api.components.WelcomeScreenDetailView
import fleet.supervisor.api.components.WelcomeScreenListContent
import fleet.supervisor.api.components.welcomeScreenDetailSpacing
import fleet.supervisor.api.components.WorkspaceSearchInputView
import fleet.supervisor.impl.welcomescreen.WelcomeScreenActionId
import fleet.supervisor.impl.welcomescreen.banner.CustomizeFleetBanner
import fleet.supervisor.impl.welcomescreen.banner.rememberCustomizeFleetBannerState
import fleet.supervisor.impl.welcomescreen.workspaces.WorkspacesViewModel

import noria.NoriaContext
import noria.model.buildAction
import noria.ui.core.ActionContextCollector
import noria.ui.core.actionContextCollector
import noria.ui.core.contextActions

@Composable
fun NoriaContext.RecentWorkspaces(
    viewModel: WorkspacesViewModel,
    modifier: Modifier = Modifier,
) {
    val customizeFleetBannerState = rememberCustomizeFleetBannerState()
    // remember keeps one collector across recompositions, so the modifier and the list model are
    // never handed a fresh instance on each pass.
    val contextCollector = remember { ActionContextCollector() }

    // The same contentFocusRequester is the default target on entering the pane and is bound to
    // the list below, so entering focus lands on the list.
    WelcomeScreenDetailView(
        modifier = modifier
            .defaultFocusOnEnter(viewModel.contentFocusRequester)
            .actionContextCollector(contextCollector),
        content = {
            val model = recentWorkspacesListModel(viewModel = viewModel, actionContextCollector = contextCollector)
            if (!viewModel.searchViewModel.isSearching) {
                // Header and quick actions appear only outside search, and the search input
                // appears only during it.
                RecentWorkspacesHeader(viewModel)
                RecentWorkspacesQuickActionsView(viewModel)
            }

            WelcomeScreenListContent(
                listModel = model,
                modifier = Modifier.focusRequester(viewModel.contentFocusRequester)
            ) {
                if (viewModel.searchViewModel.isSearching) {
                    // autoFocus puts focus in the search field as soon as it appears.
                    WorkspaceSearchInputView(
                        viewModel = viewModel.searchViewModel,
                        modifier = Modifier.padding(bottom = welcomeScreenDetailSpacing).autoFocus()
                    )
                }
            }

            if (customizeFleetBannerState.isVisible) {
                // The Cancel action, keyed by the CloseBanner id, calls close on the same banner
                // state whose isVisible flag gates this block.
                CustomizeFleetBanner(
                    modifier = Modifier.contextActions(
                        buildAction(
                            id = WelcomeScreenActionId.CloseBanner.id,
                            name = "Cancel",
                            perform = { customizeFleetBannerState.close() }
                        )
                    )
                )
            }
        },
    )
}
