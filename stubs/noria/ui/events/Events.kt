// Stand-in of the host platform's UI toolkit: click handlers, window events, keymaps.
package noria.ui.events

import noria.ClosureContext
import noria.NoriaContext
import noria.impl.Ui
import noria.model.Action
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.ActionTrigger
import noria.model.CommonTrigger
import noria.model.PerformScope
import noria.model.performAction

/** Receiver of click handlers: the clicked element's context and the triggers it can send. */
interface HandlerScope : ClosureContext {
  fun trigger(trigger: CommonTrigger): Boolean = performAction(actionContext, trigger)
  fun trigger(trigger: ActionTrigger): Boolean =
    actionContext.actions().firstOrNull { it.id == trigger.id && actionContext.available(it) }?.let { ActionScope(actionContext).perform(it, trigger); true } ?: false
  fun triggerAction(id: ActionId): Boolean = performAction(actionContext, id)
}

class ActionScope(override val actionContext: ActionContext) : HandlerScope, PerformScope {
  fun perform(action: Action, trigger: ActionTrigger?) = run { action.perform(this, actionContext, trigger) }

  /** Runs [f] as what is being done now: requirements and callbacks' closure contexts read this scope. */
  fun <R> run(f: ActionScope.() -> R): R {
    val previous = performing.get()
    performing.set(this)
    try { return f() } finally { performing.set(previous) }
  }

  companion object { val performing = ThreadLocal<ActionScope?>() }
}

sealed class WindowEvent {
  /** The user asks to close the window (the driver's close). */
  data object CloseRequest : WindowEvent()
}

/** Window events reach [handler] while it is composed. */
fun NoriaContext.subscription(handler: (WindowEvent) -> Unit) { Ui.root().node.events += handler }

class Keymap(name: String)
val DEFAULT_KEYMAP = Keymap("default")
