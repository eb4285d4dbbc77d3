// Stand-in of the host platform's UI toolkit: actions a plug-in reports to the whole frontend, and the action context's window.
package fleet.frontend.actions

import fleet.frontend.layout.WindowEntity
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.kernel.plugins.ContributionScope
import kotlinx.coroutines.job
import noria.model.Action
import noria.model.ActionContext
import noria.model.GlobalActions

/** The actions are available from every element of every window, after the element's own, while the plug-in is loaded. */
fun ContributionScope.reportedActions(vararg actions: Action) {
  GlobalActions.actions.addAll(actions)
  contributorScope.coroutineContext.job.invokeOnCompletion { GlobalActions.actions.removeAll(actions.toSet()) }
}

/** The window the action was performed in. */
val ActionContext.windowEntity: WindowEntity
  get() = node?.locals?.get(LocalWindowEntity) as WindowEntity? ?: error("the action was not performed in a frontend window")
