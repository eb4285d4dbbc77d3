// Stand-in of the host platform's UI toolkit: the renderer core (recording tree, slots, effects, composition locals).
package noria.impl

import androidx.compose.runtime.CompositionLocal
import androidx.compose.ui.Modifier
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import noria.NoriaContext
import noria.NoriaState
import noria.model.Action
import noria.model.ActionContext
import noria.model.DataKey
import noria.ui.events.WindowEvent
import java.util.concurrent.CopyOnWriteArrayList

/** One element of the recorded tree; `transparent` ones (layout, scopes) are not printed. */
class UiNode(val id: String, val kind: String, val root: Root, val parent: UiNode?, val locals: PersistentMap<CompositionLocal<*>, Any?>) {
  var label: String? = null
  var value: String? = null
  var tooltip: String? = null
  var transparent = false
  val flags = linkedSetOf<String>()
  val children = mutableListOf<UiNode>()
  val actions = mutableListOf<Action>()
  val data = mutableMapOf<DataKey<*>, Any?>()
  val events = mutableListOf<(WindowEvent) -> Unit>()
  var onClick: ((ActionContext) -> Unit)? = null
  var onRightClick: ((ActionContext) -> Unit)? = null
  var onType: ((String) -> Unit)? = null
  var blocksSiblings = false
  internal val applied = java.util.Collections.newSetFromMap(java.util.IdentityHashMap<Any, Boolean>())
  internal val overlays = mutableListOf<NoriaContext.() -> Unit>()

  val context: ActionContext get() = ActionContext(this, persistentMapOf())
  fun ancestors(): Sequence<UiNode> = generateSequence(this) { it.parent }
  fun descendants(): Sequence<UiNode> = sequence { yield(this@UiNode); children.forEach { yieldAll(it.descendants()) } }

  /** Transparent elements hand their tooltip and flags to the elements they contain. */
  fun print(sb: StringBuilder, indent: Int, inheritedTooltip: String? = null, inheritedFlags: Set<String> = emptySet()) {
    val tip = tooltip ?: inheritedTooltip
    val allFlags = inheritedFlags + flags
    if (transparent) children.forEach { it.print(sb, indent, tip, allFlags) }
    else {
      sb.append("  ".repeat(indent)).append(kind)
      label?.let { sb.append(" \"").append(it).append('"') }
      value?.let { sb.append(" = \"").append(it).append('"') }
      if (allFlags.isNotEmpty()) sb.append(allFlags.joinToString(", ", " [", "]"))
      tip?.let { sb.append(" (tooltip: ").append(it).append(')') }
      sb.append('\n')
      children.forEach { it.print(sb, indent + 1) }
    }
  }
}

/** What a slot needs to do when it leaves the composition. */
interface SlotDisposable { fun dispose() }

private val walker = StackWalker.getInstance()
private val standIn = listOf("noria.", "androidx.", "fleet.compose.", "fleet.frontend.ui.", "fleet.frontend.actions.", "fleet.frontend.icons.",
                             "fleet.frontend.theme.", "fleet.frontend.LocalPluginScope", "frontend.icons.", "kotlin.", "kotlinx.", "java.", "jdk.")

private fun callSite(): String = walker.walk { frames ->
  frames.filter { f -> standIn.none { f.className.startsWith(it) } }.findFirst().map { "${it.className}:${it.lineNumber}" }.orElse("?")
}

/** A render root: the dock's UI or one frontend window. Renders run one at a time; state writes mark every root dirty. */
class Root(val name: String, parentScope: CoroutineScope, private val content: NoriaContext.() -> Unit) {
  val scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext.job) +
                             CoroutineExceptionHandler { _, e -> System.err.println("UI effect failed in $name: $e") })
  @Volatile var dirty = true
  @Volatile var tree: UiNode = UiNode("r", "root", this, null, persistentMapOf())
  @Volatile var focusId: String? = null
  internal val signal = Channel<Unit>(Channel.CONFLATED)
  private val slots = HashMap<String, Any?>()
  private var used = HashSet<String>()
  private var counters = HashMap<String, HashMap<String, Int>>()
  private val stack = ArrayList<UiNode>()
  private val after = ArrayList<() -> Unit>()
  internal var locals: PersistentMap<CompositionLocal<*>, Any?> = persistentMapOf()
  val state = NoriaState(this)

  val node: UiNode get() = stack.last()

  fun render(): UiNode = synchronized(this) {
    val previous = current.get()
    current.set(this)
    dirty = false
    used = HashSet()
    counters = HashMap()
    locals = persistentMapOf()
    stack.clear()
    val top = UiNode("r", "root", this, null, locals).also { it.transparent = true }
    stack.add(top)
    try {
      NoriaContext.Impl.content()
    }
    catch (e: Throwable) {
      if (e is kotlinx.coroutines.CancellationException) throw e
      System.err.println("UI render of $name failed: $e")
      e.printStackTrace()
      top.children.add(UiNode("r/error", "error", this, top, locals).also { it.label = e.toString() })
    }
    finally {
      current.set(previous)
    }
    (slots.keys - used).forEach { (slots.remove(it) as? SlotDisposable)?.dispose() }
    tree = top
    Ui.version.value++
    val effects = after.toList()
    after.clear()
    effects.forEach { it() }
    top
  }

  /** A stable key for the caller's call site within the current scope. */
  fun key(prefix: String): String {
    val scopeId = node.id
    val site = prefix + callSite()
    val n = counters.getOrPut(scopeId) { HashMap() }.merge(site, 1, Int::plus)!! - 1
    return "$scopeId/$site#$n"
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> slot(key: String, init: () -> T): T {
    used.add(key)
    return if (slots.containsKey(key)) slots[key] as T else init().also { slots[key] = it }
  }

  fun <T> remember(keys: List<Any?>, init: () -> T): T {
    val holder = slot(key("m:")) { arrayOf<Any?>(keys, null, false) }
    if (holder[2] != true || holder[0] != keys) {
      holder[0] = keys; holder[1] = init(); holder[2] = true
    }
    @Suppress("UNCHECKED_CAST") return holder[1] as T
  }

  fun afterRender(f: () -> Unit) { after.add(f) }

  /** Records an element and runs [body] inside it; [id] overrides the positional key (keyed items, scopes). */
  fun <T> element(kind: String, modifier: Modifier = Modifier, id: String? = null, transparent: Boolean = false, body: (UiNode) -> T): T {
    val parent = node
    val n = UiNode(id ?: key("$kind@"), kind, this, parent, locals)
    n.transparent = transparent
    parent.children.add(n)
    stack.add(n)
    try {
      apply(n, modifier)
      val result = body(n)
      n.overlays.forEach { NoriaContext.Impl.it() }
      return result
    }
    finally {
      stack.removeAt(stack.size - 1)
    }
  }

  private fun apply(n: UiNode, modifier: Modifier) {
    for (e in modifier.elements) if (n.applied.add(e)) when (e) {
      is Modifier.Composed -> apply(n, e.factory(NoriaContext.Impl))
      is Modifier.Applier -> e.applyTo(n)
      else -> {}
    }
  }

  fun enterScope(key: Any?) {
    val parent = node
    val base = "${parent.id}/s:$key"
    val n = counters.getOrPut(parent.id) { HashMap() }.merge("s:$key", 1, Int::plus)!! - 1
    val scopeNode = UiNode("$base#$n", "scope", this, parent, locals).also { it.transparent = true }
    parent.children.add(scopeNode)
    stack.add(scopeNode)
  }

  fun exitScope() { if (stack.size > 1) stack.removeAt(stack.size - 1) }

  fun <T> withLocals(values: Map<CompositionLocal<*>, Any?>, body: () -> T): T {
    val saved = locals
    locals = locals.putAll(values)
    try { return body() } finally { locals = saved }
  }

  fun invalidate() { dirty = true; signal.trySend(Unit) }

  /** Re-renders whenever something marks this root dirty, until cancelled. */
  suspend fun loop() {
    while (true) {
      if (dirty) render()
      signal.receive()
    }
  }

  fun dispose() {
    synchronized(this) { slots.values.forEach { (it as? SlotDisposable)?.dispose() }; slots.clear() }
    Ui.roots.remove(this)
    scope.cancel()
  }

  fun find(id: String?): UiNode? = id?.let { i -> tree.descendants().firstOrNull { it.id == i } }

  init { Ui.roots.add(this) }

  companion object {
    val current = ThreadLocal<Root?>()
  }
}

/** Process-wide renderer state. */
object Ui {
  val roots = CopyOnWriteArrayList<Root>()
  val version = MutableStateFlow(0L)
  fun invalidate() = roots.forEach { it.invalidate() }
  fun root(): Root = Root.current.get() ?: error("not inside a UI render")
}

fun NoriaState.enterScope(key: Any?) = root.enterScope(key)
fun NoriaState.exitScope() = root.exitScope()
