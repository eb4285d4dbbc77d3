/*
 * Renders the header of the recent-workspaces panel as a column holding a title row and an
 * optional hint line. Both parts read the view model's hasWorkspaces flag, so the empty state and
 * the populated state always agree. When workspaces exist, the title reads "Workspaces" and sits
 * beside a search button that gets the view model's searchViewModel. When there are none, the
 * title becomes a welcome and a secondary-coloured hint appears below it.
 */
package fleet.supervisor.impl.welcomescreen.workspaces.recents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.supervisor.api.components.HeaderTitle
import fleet.supervisor.api.components.WelcomeScreenDetailTitle
import fleet.supervisor.api.components.WorkspaceSearchButton
import fleet.supervisor.impl.welcomescreen.workspaces.WorkspacesViewModel

import noria.NoriaContext
import noria.ui.core.boundary

@Composable
fun NoriaContext.RecentWorkspacesHeader(viewModel: WorkspacesViewModel, modifier: Modifier = Modifier) = boundary {
  // The 8dp gap applies only when the subtitle is present, because otherwise the column holds a
  // single child.
  Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
    WelcomeScreenDetailTitle {
      TitleView(viewModel)
    }
    if (!viewModel.hasWorkspaces) {
      SubtitleView()
    }
  }
}

@Composable
private fun NoriaContext.TitleView(viewModel: WorkspacesViewModel, modifier: Modifier = Modifier) = boundary {
  val isEmpty = !viewModel.hasWorkspaces

  Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    // weight(1f) gives the title all leftover width, which pushes the search button to the row's
    // end.
    HeaderTitle(if (isEmpty) "Welcome to Fleet" else "Workspaces", Modifier.weight(1f))

    if (!isEmpty) {
      WorkspaceSearchButton(viewModel.searchViewModel)
    }
  }
}

@Composable
private fun NoriaContext.SubtitleView(modifier: Modifier = Modifier) = boundary {
  // The long hint uses secondary colour and a multiline style so it reads as guidance under the
  // title.
  UiText(text = "Create file, open folder, checkout remote repository or connect to a remote machine",
                    color = theme[ThemeKeys.textSecondary],
                    style = TextStyleKeys.defaultMultiline,
                    modifier = modifier)
}
