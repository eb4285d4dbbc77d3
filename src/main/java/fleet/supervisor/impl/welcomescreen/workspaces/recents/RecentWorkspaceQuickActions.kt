/*
 * Renders the row of tile buttons on the recent-workspaces welcome view: Open, Clone from Git, New
 * File and, when an AI project template is available, Create with AI. Clone from Git is built once
 * per call as an Action whose perform body starts cloning on the view model. The row registers it
 * as a context action, and the clone button triggers it by id, passing extras gathered by an
 * ActionContextCollector. Open and New File fire fixed common triggers instead.
 */
package fleet.supervisor.impl.welcomescreen.workspaces.recents

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.common.ai.aiProjectTemplateAvailable
import fleet.compose.theme.components.button.TileButtons
import fleet.compose.theme.components.modifiers.tooltip
import fleet.frontend.icons.IconKeys
import fleet.supervisor.api.components.PrimaryAiHeaderButton
import fleet.supervisor.api.components.PrimaryHeaderButton
import fleet.supervisor.impl.welcomescreen.workspaces.WorkspaceActionId
import fleet.supervisor.impl.welcomescreen.workspaces.WorkspacesViewModel

import noria.NoriaContext
import noria.model.Action
import noria.model.ActionInvocationTrace
import noria.model.ActionTrigger
import noria.model.ActionTriggerType
import noria.model.CommonTrigger
import noria.model.PerformScope
import noria.model.buildAction
import noria.remember
import noria.ui.core.ActionContextCollector
import noria.ui.core.actionContextCollector
import noria.ui.core.contextActions
import noria.ui.events.HandlerScope

@Composable
internal fun NoriaContext.RecentWorkspacesQuickActionsView(
  viewModel: WorkspacesViewModel,
  modifier: Modifier = Modifier,
) {
  // The same Action instance goes to contextActions on the row and to the clone button, so the id
  // the button triggers is the one registered here.
  val cloneFromGitAction = buildAction(
    WorkspaceActionId.CloneFromGit.id,
    "Clone From Git…",
    cloneFromGitOnClick(viewModel),
  )

  Row(
    modifier = modifier.focusGroup().contextActions(cloneFromGitAction),
    horizontalArrangement = Arrangement.spacedBy(12.dp)
  ) {
    // Each tile gets weight 1f, so the three or four tiles split the row width equally, with 12 dp
    // between them.
    OpenAction(modifier = Modifier.weight(1f))
    CloneFromGitAction(action = cloneFromGitAction, modifier = Modifier.weight(1f))
    NewFileAction(text = "New File", modifier = Modifier.weight(1f))
    // The fourth tile appears only when aiProjectTemplateAvailable returns true; otherwise three
    // tiles share the width.
    if (aiProjectTemplateAvailable()) {
      CreateWithAiAction(modifier = Modifier.weight(1f))
    }
  }
}

@Composable
fun NoriaContext.OpenAction(
  contentPadding: PaddingValues = TileButtons.contentPadding,
  modifier: Modifier = Modifier,
) {
  // The tooltip is keyed by the same CommonTrigger that the click fires.
  PrimaryHeaderButton(
    icon = IconKeys.folder,
    text = "Open…",
    contentPadding = contentPadding,
    onClick = {
      openActionOnClick()
    },
    modifier = modifier.tooltip(CommonTrigger.Open),
  )
}

@Composable
fun NoriaContext.CloneFromGitAction(
  action: Action,
  contentPadding: PaddingValues = TileButtons.contentPadding,
  modifier: Modifier = Modifier,
) {
  // remember keeps one collector across recompositions, so the collector attached to the button by
  // actionContextCollector is the one read in the click handler.
  val collector = remember { ActionContextCollector() }

  PrimaryHeaderButton(
    icon = IconKeys.Vcs.vcs,
    text = "Clone from Git…",
    contentPadding = contentPadding,
    onClick = {
      cloneFromGitOnClickWith(collector, action)()
    },
    modifier = modifier.actionContextCollector(collector),
  )
}

@Composable
fun NoriaContext.NewFileAction(
  text: String,
  contentPadding: PaddingValues = TileButtons.contentPadding,
  modifier: Modifier = Modifier,
) {
  PrimaryHeaderButton(
    icon = IconKeys.add,
    text = text,
    contentPadding = contentPadding,
    onClick = {
      newFileActionOnClick()
    },
    modifier = modifier.tooltip(CommonTrigger.NewFile),
  )
}

@Composable
private fun NoriaContext.CreateWithAiAction(
  modifier: Modifier = Modifier,
) {
  PrimaryAiHeaderButton(
    icon = IconKeys.Ai.assistant,
    text = "Create with AI…",
    onClick = {
      createWithAiActionOnClick()
    },
    modifier = modifier,
  )
}

@Composable
internal fun NoriaContext.CreateAction(
  contentPadding: PaddingValues,
  modifier: Modifier = Modifier,
) {
  PrimaryHeaderButton(
    icon = IconKeys.add,
    text = "Generate Project…",
    contentPadding = contentPadding,
    onClick = {
      createActionOnClick()
    },
    modifier = modifier,
  )
}

/**
 * The returned perform body ignores its scope and only calls startCloneFromGit on the given view
 * model.
 */
private fun cloneFromGitOnClick(viewModel: WorkspacesViewModel): PerformScope.() -> Unit = { viewModel.startCloneFromGit() }

/**
 * Returns a handler rather than running one, so the caller must invoke it inside a HandlerScope,
 * as CloneFromGitAction does with the trailing (). It triggers the action's id as a Click with a
 * fresh ActionInvocationTrace, and passes the context value that withContext supplies as extras.
 */
internal fun cloneFromGitOnClickWith(collector: ActionContextCollector, action: Action): HandlerScope.() -> Unit = {
  collector.withContext {
    trigger(ActionTrigger(
      id = action.id,
      triggerType = ActionTriggerType.Click,
      trace = ActionInvocationTrace(),
      extras = it,
    ))
  }
}

/**
 * Open and New File skip the collector and fire fixed CommonTrigger values with no extras.
 */
private fun HandlerScope.openActionOnClick() = trigger(CommonTrigger.Open)

private fun HandlerScope.newFileActionOnClick() = trigger(CommonTrigger.NewFile)

private fun HandlerScope.createWithAiActionOnClick() {}

private fun HandlerScope.createActionOnClick() {}
