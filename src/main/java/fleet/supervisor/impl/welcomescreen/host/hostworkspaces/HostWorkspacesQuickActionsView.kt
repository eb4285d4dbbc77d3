/*
 * Renders the row of quick-action buttons for a host's workspaces: Open, Clone from Git, New
 * Workspace, and Create with AI when available. Each button gets equal width through weight(1f),
 * with 12dp spacing between them. Whether a button is enabled comes from the HostViewModel: Open
 * and Clone need a non-null remoteFilesystem, and New Workspace needs Connected status. The clone
 * action is built once in the row, registered on it as a context action and passed to its button,
 * so both paths call onCloneFromGitClick.
 */
package fleet.supervisor.impl.welcomescreen.host.hostworkspaces

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.common.ai.aiProjectTemplateAvailable
import fleet.compose.theme.components.modifiers.tooltip
import fleet.frontend.LocalPluginScope
import fleet.frontend.icons.IconKeys
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.supervisor.api.components.HostStatus
import fleet.supervisor.api.components.PrimaryAiHeaderButton
import fleet.supervisor.api.components.PrimaryHeaderButton
import fleet.supervisor.impl.welcomescreen.host.HostViewModel
import fleet.supervisor.impl.welcomescreen.workspaces.WorkspaceActionId
import fleet.supervisor.impl.welcomescreen.workspaces.recents.cloneFromGitOnClickWith
import noria.NoriaContext
import noria.model.Action
import noria.model.CommonTrigger
import noria.model.buildAction
import noria.ui.core.ActionContextCollector
import noria.ui.core.actionContextCollector
import noria.ui.core.contextActions

@Composable
fun NoriaContext.HostWorkspacesQuickActionsView(
  viewModel: HostViewModel,
  modifier: Modifier = Modifier
) {
  // This single Action object is shared by the row's contextActions and CloneFromGitAction, so the
  // context trigger and the button run the same callback.
  val cloneFromGitAction =
    buildAction(WorkspaceActionId.CloneFromGit.id, "Clone From Git…") { callback { viewModel.onCloneFromGitClick() } }
  Row(
    modifier = modifier.contextActions(cloneFromGitAction).focusGroup(),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    OpenAction(viewModel, Modifier.weight(1f))
    CloneFromGitAction(viewModel, cloneFromGitAction, Modifier.weight(1f))
    NewWorkspaceAction(viewModel, Modifier.weight(1f))
    // Without AI templates only three buttons are shown, and they split the row width evenly.
    if (aiProjectTemplateAvailable()) {
      CreateWithAiAction(Modifier.weight(1f))
    }
  }
}

@Composable
private fun NoriaContext.OpenAction(viewModel: HostViewModel, modifier: Modifier = Modifier) {
  PrimaryHeaderButton(
    icon = IconKeys.folder,
    text = "Open…",
    modifier = modifier.tooltip(CommonTrigger.Open),
    enabled = viewModel.remoteFilesystem != null,
    onClick = { trigger(CommonTrigger.Open) },
  )
}

@Composable
private fun NoriaContext.CloneFromGitAction(viewModel: HostViewModel, action: Action, modifier: Modifier = Modifier) {
  // remember keeps one collector across recompositions; it is attached to the button and combined
  // with the action to build the click handler.
  val collector = remember { ActionContextCollector() }
  PrimaryHeaderButton(
    icon = IconKeys.Vcs.vcs,
    text = "Clone from Git…",
    modifier = modifier.actionContextCollector(collector),
    enabled = viewModel.remoteFilesystem != null,
    onClick = cloneFromGitOnClickWith(collector, action),
  )
}

@Composable
private fun NoriaContext.NewWorkspaceAction(viewModel: HostViewModel, modifier: Modifier = Modifier) {
  // The locals are read during composition because .current cannot be read inside the onClick
  // lambda.
  val pluginScope = LocalPluginScope.current
  val windowEntity = LocalWindowEntity.current
  PrimaryHeaderButton(
    icon = IconKeys.add,
    text = "New Workspace…",
    modifier = modifier,
    enabled = viewModel.hostStatus == HostStatus.Connected,
    onClick = { viewModel.newWorkspace(pluginScope, windowEntity) },
  )
}

@Composable
private fun NoriaContext.CreateWithAiAction(modifier: Modifier = Modifier) {
  PrimaryAiHeaderButton(
    icon = IconKeys.Ai.assistant,
    text = "Create with AI…",
    modifier = modifier,
    onClick = { },
  )
}
