// Stand-in of the host platform's UI toolkit: actions, triggers, data keys and the action context of an element.
package noria.model

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import noria.ClosureContext
import noria.impl.UiNode
import noria.ui.events.ActionScope
import java.util.concurrent.CopyOnWriteArrayList

data class ActionId(val id: String)
data class DataKey<T>(val name: String)
data class ActionPresentation(val name: String)
class ActionInvocationTrace
enum class ActionTriggerType { Click }
class ActionTrigger(val id: ActionId, triggerType: ActionTriggerType, trace: ActionInvocationTrace, extras: Any? = null)
enum class Propagate { STOP, CONTINUE }

enum class CommonTrigger { Confirm, ConfirmDialog, Back, Exit, FocusNext, FocusPrev, Open, NewFile }

enum class FleetActionIds(val id: ActionId) { RenameWorkspace(ActionId("workspace.rename")) }

object CommonDataKeys {
  val traversableFocusTargets = DataKey<TraversableFocusTargets>("traversableFocusTargets")
}

/** Moves the window's focus over its focusable elements (buttons, inputs, list items) in tree order. */
class TraversableFocusTargets(private val node: UiNode) {
  private fun move(step: Int) {
    val root = node.root
    val targets = root.tree.descendants().filter { it.onClick != null || it.onType != null }.toList()
    if (targets.isEmpty()) return
    val at = targets.indexOfFirst { it.id == root.focusId }
    root.focusId = targets[Math.floorMod(if (at < 0 && step < 0) 0 else at + step, targets.size)].id
  }
  fun focusNext() = move(1)
  fun focusPrevious() = move(-1)
}

class Action(
  val id: ActionId,
  val requirements: Set<DataKey<*>> = emptySet(),
  val presentation: ActionPresentation,
  val isEnabled: () -> Boolean = { true },
  val triggers: Set<CommonTrigger> = emptySet(),
  val perform: PerformScope.(ActionContext, ActionTrigger?) -> Unit,
)

/** Actions registered for the whole frontend (reportedActions); consulted after the element's own. */
object GlobalActions { val actions = CopyOnWriteArrayList<Action>() }

/** The element an action starts from, plus data put on top of what the element and its ancestors provide. */
class ActionContext(val node: UiNode?, val extra: PersistentMap<DataKey<*>, Any?> = persistentMapOf()) {
  fun <T> put(key: DataKey<T>, value: T): ActionContext = ActionContext(node, extra.put(key, value))

  @Suppress("UNCHECKED_CAST")
  fun <T> getOrNull(key: DataKey<T>): T? = when {
    extra.containsKey(key) -> extra[key] as T
    key == CommonDataKeys.traversableFocusTargets -> node?.let { TraversableFocusTargets(it) as T }
    else -> node?.ancestors()?.firstOrNull { key in it.data }?.data?.get(key) as T?
  }

  operator fun <T> get(key: DataKey<T>): T = getOrNull(key) ?: error("no data for ${key.name}")
  fun has(key: DataKey<*>): Boolean = getOrNull(key) != null

  /** The element's actions and its ancestors', innermost first, then the global ones. */
  fun actions(): Sequence<Action> = (node?.ancestors()?.flatMap { it.actions.asReversed() } ?: emptySequence()) + GlobalActions.actions

  fun available(a: Action) = a.requirements.all { has(it) } && a.isEnabled()

  fun run(a: Action, trigger: ActionTrigger? = null) = ActionScope(this).perform(a, trigger)
}

class Requirement<T>(val key: DataKey<T>) {
  val value: T get() = (ActionScope.performing.get() ?: error("${key.name} read outside an action")).getValue(this)
}

interface PerformScope : ClosureContext {
  fun <T> getValue(requirement: Requirement<T>): T = actionContext[requirement.key]
}

class ActionBuilder internal constructor() {
  internal val triggers = mutableSetOf<CommonTrigger>()
  internal val requirements = mutableSetOf<DataKey<*>>()
  internal val callbacks = mutableListOf<ClosureContext.() -> Unit>()
  fun <T> required(key: DataKey<T>): Requirement<T> = Requirement(key).also { requirements += key }
  fun shortcut(trigger: CommonTrigger) { triggers += trigger }
  fun callback(f: ClosureContext.() -> Unit) { callbacks += f }
  fun dynamic(f: ClosureContext.() -> Unit) { callbacks += f }
}

/** [builder] runs now; [perform] and the callbacks it declares run when the action is performed. */
fun buildAction(id: ActionId, name: String, perform: (PerformScope.() -> Unit)? = null, builder: ActionBuilder.() -> Unit = {}): Action {
  val b = ActionBuilder().apply(builder)
  return Action(id, b.requirements.toSet(), ActionPresentation(name), triggers = b.triggers.toSet()) { _, _ ->
    perform?.invoke(this)
    b.callbacks.forEach { it() }
  }
}

/** Performs the innermost available action with [id]; false when there is none. */
fun performAction(context: ActionContext, id: ActionId): Boolean =
  context.actions().firstOrNull { it.id == id && context.available(it) }?.let { context.run(it); true } ?: false

/** Performs the innermost available action bound to [trigger]; false when there is none. */
fun performAction(context: ActionContext, trigger: CommonTrigger): Boolean =
  context.actions().firstOrNull { trigger in it.triggers && context.available(it) }?.let { context.run(it); true } ?: false
