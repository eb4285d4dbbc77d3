// Stand-in of the host platform's UI toolkit: menu items that perform an action found from a collected context.
package fleet.frontend.ui.components

import fleet.compose.theme.components.MenuItem
import noria.model.ActionId
import noria.model.performAction
import noria.ui.core.ActionContextCollector

/** Titled with the action's name; disabled when no available action with [id] is found from the collector's element. */
fun actionMenuItem(id: ActionId, collector: ActionContextCollector): MenuItem {
  val context = collector.collectActionContext()
  val action = context.actions().firstOrNull { it.id == id }
  return MenuItem.Action(action?.presentation?.name ?: id.id, enabled = action != null && context.available(action)) {
    performAction(collector.collectActionContext(), id)
  }
}
