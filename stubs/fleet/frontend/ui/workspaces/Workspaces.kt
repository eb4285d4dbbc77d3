// Stand-in of the host platform's UI toolkit: the inline input that renames a workspace.
package fleet.frontend.ui.workspaces

import androidx.compose.ui.Modifier
import fleet.api.WorkspaceId
import fleet.frontend.LocalPluginScope
import fleet.frontend.workspace.renameRecentWorkspace
import kotlinx.coroutines.launch
import noria.NoriaContext
import noria.StateCell
import noria.ValueCell
import noria.model.Action
import noria.model.ActionId
import noria.model.ActionPresentation
import noria.model.CommonTrigger
import noria.remember
import noria.ui.components.TextInput
import noria.ui.components.TextInputStyle
import noria.ui.components.textInputModel
import noria.ui.core.overrideContextActions
import noria.model.components.TextInputData

/** While [isRenaming], an input starting at [originalName]: Confirm renames the workspace, Back cancels; both end the renaming. */
fun NoriaContext.workspaceRenameInput(workspaceId: WorkspaceId, isRenaming: StateCell<Boolean>, style: TextInputStyle, modifier: Modifier = Modifier,
                                      originalName: String) {
  if (!isRenaming.value) return
  val text = remember(workspaceId) { ValueCell(TextInputData(originalName)) }
  val scope = LocalPluginScope.current
  TextInput(textInputModel(text), modifier.overrideContextActions(
    Action(ActionId("workspace.rename.confirm"), presentation = ActionPresentation("Rename"), triggers = setOf(CommonTrigger.Confirm)) { _, _ ->
      val name = text.value.text.trim()
      isRenaming.value = false
      if (name.isNotEmpty()) scope.launch { renameRecentWorkspace(workspaceId, name) }
    },
    Action(ActionId("workspace.rename.cancel"), presentation = ActionPresentation("Cancel"), triggers = setOf(CommonTrigger.Back)) { _, _ ->
      isRenaming.value = false
    },
  ), style, placeholder = "Workspace name")
}
