// Stand-in of the host platform's UI toolkit: boundaries, context actions, focus data, action context collectors.
package noria.ui.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import noria.NoriaContext
import noria.impl.Ui
import noria.impl.UiNode
import noria.model.Action
import noria.model.ActionContext
import noria.model.DataKey
import noria.ui.events.ActionScope
import noria.ui.events.HandlerScope

enum class ScrollDirection { VERTICAL }

/** A recomposition boundary: its own scope for remembered state. */
fun boundary(content: @Composable NoriaContext.() -> Unit) =
  Ui.root().element("boundary", transparent = true) { NoriaContext.Impl.content() }

fun Modifier.contextActions(vararg actions: Action): Modifier = contextActions(actions.toList())
fun Modifier.contextActions(actions: List<Action>): Modifier = then(Modifier.Applier { it.actions.addAll(0, actions) })

/** Like [contextActions], but found before the other actions of the same element. */
fun Modifier.overrideContextActions(vararg actions: Action): Modifier = then(Modifier.Applier { it.actions.addAll(actions) })

class FocusDataScope(private val node: UiNode) {
  fun <T> put(key: DataKey<T>, value: T) { node.data[key] = value }
}

/** Data the element provides to actions performed from it or its descendants. */
fun Modifier.focusData(builder: FocusDataScope.() -> Unit): Modifier = then(Modifier.Applier { FocusDataScope(it).builder() })

/** Remembers the element it is attached to, so callbacks can act from there later. */
class ActionContextCollector {
  @Volatile internal var node: UiNode? = null
  fun collectActionContext(): ActionContext = ActionContext(node)
  fun handler(onClick: HandlerScope.() -> Unit): HandlerScope.() -> Unit = { ActionScope(collectActionContext()).run(onClick) }
  fun <R> withContext(body: HandlerScope.(ActionContext) -> R): R = collectActionContext().let { ActionScope(it).run { body(it) } }

  /** Performs the innermost action available from the element. */
  fun launchAction(scope: HandlerScope) {
    val context = collectActionContext()
    context.actions().firstOrNull { context.available(it) }?.let { context.run(it) }
  }
}

fun Modifier.actionContextCollector(collector: ActionContextCollector): Modifier = then(Modifier.Applier { collector.node = it })

fun Dp.toWindowManagementUnit(density: Float): Float = value * density
