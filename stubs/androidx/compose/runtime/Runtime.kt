// Stand-in of the host platform's UI toolkit: the Compose runtime surface (state, remember, effects, locals), run as plain functions.
package androidx.compose.runtime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import noria.EffectSlot
import noria.ValueCell
import noria.impl.Ui
import noria.readLocal
import kotlin.reflect.KProperty

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.TYPE, AnnotationTarget.PROPERTY_GETTER)
annotation class Composable

interface State<out T> { val value: T }
interface MutableState<T> : State<T> { override var value: T }

operator fun <T> State<T>.getValue(thisObj: Any?, property: KProperty<*>): T = value
operator fun <T> MutableState<T>.setValue(thisObj: Any?, property: KProperty<*>, value: T) { this.value = value }

fun <T> mutableStateOf(value: T): MutableState<T> = ValueCell(value)

fun <T> remember(vararg keys: Any?, calculation: () -> T): T = Ui.root().remember(keys.toList(), calculation)

open class CompositionLocal<T>(internal val defaultValue: () -> T) {
  val current: T get() = readLocal(this)
}

class ProvidableCompositionLocal<T>(defaultValue: () -> T) : CompositionLocal<T>(defaultValue) {
  infix fun provides(value: T): ProvidedValue<T> = ProvidedValue(this, value)
}

class ProvidedValue<T>(val local: CompositionLocal<T>, val value: T)

fun <T> compositionLocalOf(defaultFactory: () -> T): ProvidableCompositionLocal<T> = ProvidableCompositionLocal(defaultFactory)

fun CompositionLocalProvider(vararg values: ProvidedValue<*>, content: @Composable () -> Unit) =
  Ui.root().withLocals(values.associate { it.local to it.value }, content)

/** Launched in the renderer's scope when first composed and again whenever [keys] change; cancelled when it leaves. */
fun LaunchedEffect(vararg keys: Any?, block: suspend CoroutineScope.() -> Unit) {
  val root = Ui.root()
  val k = keys.toList()
  var fresh = false
  val slot = root.slot(root.key("L:")) { fresh = true; EffectSlot(k, {}) }
  if (fresh || slot.keys != k) {
    slot.dispose()
    slot.keys = k
    val job = root.scope.launch(block = block)
    slot.dispose = { job.cancel() }
  }
}

class DisposableEffectScope {
  fun onDispose(f: () -> Unit): DisposableEffectResult = DisposableEffectResult(f)
}

class DisposableEffectResult(internal val f: () -> Unit)

/** Runs after the render when first composed or when [key] changes; the previous result's onDispose runs first. */
fun DisposableEffect(key: Any?, effect: DisposableEffectScope.() -> DisposableEffectResult) {
  val root = Ui.root()
  var fresh = false
  val slot = root.slot(root.key("D:")) { fresh = true; EffectSlot(listOf(key), {}) }
  if (fresh || slot.keys != listOf(key)) {
    slot.keys = listOf(key)
    root.afterRender {
      slot.dispose()
      slot.dispose = DisposableEffectScope().effect().f
    }
  }
}

interface ProduceStateScope<T> : MutableState<T>, CoroutineScope

/** A state whose value [producer] sets from a coroutine launched like [LaunchedEffect]. */
fun <T> produceState(initialValue: T, vararg keys: Any?, producer: suspend ProduceStateScope<T>.() -> Unit): State<T> {
  val cell = remember { ValueCell(initialValue) }
  LaunchedEffect(*keys) {
    val scope = this
    object : ProduceStateScope<T>, MutableState<T> by cell, CoroutineScope by scope {}.producer()
  }
  return cell
}

/** The flow's current value; the render is repeated whenever the flow emits. */
fun <T> StateFlow<T>.noriaCollectAsState(): State<T> {
  val flow = this
  LaunchedEffect(flow) { flow.collect { Ui.invalidate() } }
  return object : State<T> { override val value: T get() = flow.value }
}
