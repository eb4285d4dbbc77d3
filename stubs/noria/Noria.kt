// Stand-in of the host platform's UI toolkit: composition context, state cells, remember/memo, side effects.
package noria

import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import noria.impl.Root
import noria.impl.SlotDisposable
import noria.impl.Ui
import noria.model.ActionContext
import noria.ui.events.ActionScope

/** Receiver of composables; as a closure context, the element being rendered or, in a callback, acted on. */
interface NoriaContext : ClosureContext {
  val noriaState: NoriaState? get() = Root.current.get()?.state
  override val actionContext: ActionContext
    get() = ActionScope.performing.get()?.actionContext ?: ActionContext(Root.current.get()?.node)
  fun Modifier.weight(weight: Float): Modifier = then(Modifier.Weight(weight))
  fun Modifier.matchParentSize(): Modifier = this

  object Impl : NoriaContext
}

class NoriaState(val root: Root)

/** Receiver of callbacks that run outside composition, with the context of the element they came from. */
interface ClosureContext {
  val actionContext: ActionContext
}

/** A readable and writable cell; writes re-render the UI. */
interface StateCell<T> : MutableState<T> {
  fun read(): T = value
  fun update(f: (T) -> T) { value = f(value) }
}

class ValueCell<T>(initial: T) : StateCell<T> {
  @Volatile private var v: T = initial
  override var value: T
    get() = v
    set(value) { if (v != value) { v = value; Ui.invalidate() } }
  override fun toString() = "ValueCell($v)"
}

/** A cell kept between renders, created once by [init]. */
fun <T> NoriaContext.state(init: () -> T): StateCell<T> = Ui.root().remember(emptyList()) { ValueCell(init()) }

/** A cell over other state: reads call [getter], writes hand the new value to [setter]. */
fun <T> NoriaContext.state(getter: () -> T, setter: (T) -> Unit): StateCell<T> = object : StateCell<T> {
  override var value: T
    get() = getter()
    set(value) = setter(value)
}

fun <T> NoriaContext.remember(vararg keys: Any?, init: () -> T): T = Ui.root().remember(keys.toList(), init)

/** Recomputed on each render; the previous value is kept while the result is equal to it. */
fun <T> NoriaContext.memo(f: () -> T): T {
  val holder = Ui.root().remember(emptyList()) { arrayOfNulls<Any?>(1) }
  val v = f()
  @Suppress("UNCHECKED_CAST")
  return if (holder[0] == v) holder[0] as T else v.also { holder[0] = it }
}

fun <S, T> lens(source: StateCell<S>, getter: (S) -> T, setter: (S, T) -> S): StateCell<T> = object : StateCell<T> {
  override var value: T
    get() = getter(source.value)
    set(value) { source.value = setter(source.value, value) }
}

/** Runs [f] after the render in which [key] first appears or changes. */
fun NoriaContext.sideEffect(key: Any?, f: () -> Unit) {
  val root = Ui.root()
  val holder = root.slot(root.key("e:")) { arrayOf<Any?>(Unset) }
  if (holder[0] != key) {
    holder[0] = key
    root.afterRender(f)
  }
}

internal object Unset

/** Reads a composition local inside a render. */
internal fun <T> readLocal(local: CompositionLocal<T>): T {
  val root = Ui.root()
  @Suppress("UNCHECKED_CAST")
  return if (root.locals.containsKey(local)) root.locals[local] as T else local.defaultValue()
}

internal class EffectSlot(var keys: List<Any?>, var dispose: () -> Unit) : SlotDisposable {
  override fun dispose() = dispose.invoke()
}
