// Stand-in of the host platform's UI toolkit: the outward API that plays the user on the recorded UI.
package noria.standin

// What a user of the stand-in (the example's verbs, tests) does with the UI; acting verbs first wait until it settles.

import fleet.dock.api.ShipScope
import fleet.dock.connectors.supervisorShipId
import fleet.frontend.LocalPluginScope
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.deleteWindow
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.frontend.ui.layout.window.WindowContentRenderer
import fleet.frontend.ui.layout.window.windowContentRenderer
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.rhizomedb.exists
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import noria.impl.Root
import noria.impl.Ui
import noria.impl.UiNode
import noria.model.ActionContext
import noria.model.CommonTrigger
import noria.model.performAction
import noria.ui.events.ActionScope
import noria.ui.events.WindowEvent
import noria.windowManagement.api.MouseButton
import noria.windowManagement.extensions.windowManager
import java.util.concurrent.ConcurrentHashMap

object UiDriver {
  class UiWindow internal constructor(val name: String, internal val root: Root, internal val nodeId: String?, val entity: WindowEntity?) {
    override fun toString() = name
  }

  private val entityRoots = ConcurrentHashMap<WindowEntity, Pair<WindowContentRenderer, Root>>()

  private fun dockWindows(): List<UiWindow> = Ui.roots.filter { it.name == "dock" }.flatMap { root ->
    root.tree.descendants().filter { it.kind == "window" }.map { n ->
      UiWindow(n.label?.ifEmpty { null } ?: n.descendants().firstOrNull { it.kind == "dialog" }?.label ?: "window", root, n.id, null)
    }.toList()
  }

  private fun entityWindows(): List<UiWindow> {
    val renderer = windowContentRenderer
    val windows = WindowEntity.all().sortedBy { it.id }
    entityRoots.filter { (w, r) -> w !in windows || r.first !== renderer || !r.second.scope.isActive }.keys.forEach { entityRoots.remove(it)?.second?.dispose() }
    if (renderer == null) return emptyList()
    return windows.map { w ->
      val root = entityRoots.getOrPut(w) {
        renderer to Root("window ${w.id}", renderer.scope) {
          CompositionLocalProvider(LocalPluginScope provides renderer.scope, LocalWindowEntity provides w) { if (w.exists()) renderer.render(this, w) }
        }.also { r -> r.scope.launch { r.loop() } }
      }.second
      UiWindow(root.name, root, null, w)
    }
  }

  /** The open windows, each rendered up to date. */
  suspend fun windows(): List<UiWindow> {
    Ui.roots.filter { it.name == "dock" }.forEach { settle(it) }
    return dockWindows() + entityWindows().onEach { settle(it.root) }
  }

  suspend fun window(nameOrIndex: String): UiWindow {
    val all = windows()
    return all.firstOrNull { it.name == nameOrIndex } ?: nameOrIndex.toIntOrNull()?.let { all.getOrNull(it) }
           ?: error("no window \"$nameOrIndex\"; open: ${all.joinToString { "\"${it.name}\"" }}")
  }

  /** Window names as the window manager reports them, on every change; a running ship of [shipScope] shows one window. */
  fun windowNames(shipScope: ShipScope?): Flow<List<String>> = query { WindowEntity.all().map { "window ${it.id}" }.sorted() }.matchesFlow()
    .map { it.firstOrNull()?.value ?: emptyList() }
    .combine(Ui.version) { entities, _ -> dockWindows().map { it.name } + entities }
    .combine(shipScope?.ships ?: flowOf(emptyMap())) { windows, ships -> windows + ships.keys.filter { it != supervisorShipId }.map { "ship ${it.id}" } }

  suspend fun render(window: UiWindow): String {
    settle(window.root)
    return StringBuilder().also { top(window).print(it, 0) }.toString()
  }

  suspend fun click(window: UiWindow, label: String, button: MouseButton = MouseButton.Left) {
    settle(window.root)
    val target = find(window, label)
    val handler: (UiNode) -> ((ActionContext) -> Unit)? = { if (button == MouseButton.Right) it.onRightClick else it.onClick }
    check("disabled" !in target.flags) { "\"$label\" is disabled" }
    val node = (target.descendants() + target.ancestors()).firstOrNull { handler(it) != null } ?: error("\"$label\" cannot be clicked")
    check(node.ancestors().none { n -> n.parent?.children?.any { it !== n && it.blocksSiblings } == true }) { "\"$label\" is blocked" }
    window.root.focusId = node.id
    ActionScope(node.context).run { handler(node)!!(node.context) }
    settle(window.root)
  }

  suspend fun type(window: UiWindow, label: String, text: String) {
    settle(window.root)
    val target = find(window, label)
    val order = top(window).descendants().toList()
    val input = order.drop(order.indexOf(target)).firstOrNull { it.onType != null } ?: error("no input at \"$label\"")
    window.root.focusId = input.id
    ActionScope(input.context).run { input.onType!!(text) }
    settle(window.root)
  }

  suspend fun trigger(window: UiWindow, name: String) {
    settle(window.root)
    val trigger = CommonTrigger.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
    val focused = window.root.find(window.root.focusId)?.takeIf { f -> f.ancestors().any { it === top(window) } } ?: top(window)
    val fromFocus = focused.context
    val done = if (trigger != null) performAction(fromFocus, trigger)
    else fromFocus.actions().firstOrNull { (it.id.id == name || it.presentation.name == name) && fromFocus.available(it) }?.let { fromFocus.run(it); true } ?: false
    if (!done) {
      val matches: (UiNode, noria.model.Action) -> Boolean = { n, a ->
        (if (trigger != null) trigger in a.triggers else a.id.id == name || a.presentation.name == name) && n.context.available(a)
      }
      val (node, action) = focused.ancestors().takeWhile { it !== top(window).parent }.firstNotNullOfOrNull { around ->
        around.descendants().flatMap { n -> n.actions.asReversed().map { n to it } }.firstOrNull { (n, a) -> matches(n, a) }
      } ?: error("nothing in ${window.name} handles \"$name\"")
      node.context.run(action)
    }
    settle(window.root)
  }

  suspend fun close(window: UiWindow) {
    window.entity?.deleteWindow() ?: top(window).descendants().forEach { n -> n.events.forEach { it(WindowEvent.CloseRequest) } }
    settle(window.root)
  }

  fun jumpList(): List<String> = windowManager().dockMenu?.items?.map { it.title } ?: emptyList()
  fun removeFromJumpList(title: String): Boolean = windowManager().removeByUser(title)

  private fun top(window: UiWindow): UiNode =
    window.nodeId?.let { window.root.find(it) ?: error("window \"${window.name}\" is closed") } ?: window.root.tree

  private fun String.norm() = replace("…", "...").trim()

  private fun find(window: UiWindow, label: String): UiNode {
    val all = top(window).descendants().toList()
    val l = label.norm()
    return all.firstOrNull { it.label?.norm() == l || it.tooltip?.norm() == l || it.value?.norm() == l }
           ?: all.firstOrNull { it.label?.norm()?.contains(l, ignoreCase = true) == true }
           ?: all.firstOrNull { it.kind == label }
           ?: error("no \"$label\" in ${window.name}")
  }

  /** Renders until nothing is pending: effects ran and re-rendered, and nothing changed for a few ticks. */
  private suspend fun settle(root: Root) {
    root.invalidate()
    var quiet = 0
    var rounds = 0
    while (quiet < 3 && rounds++ < 300) {
      if (root.dirty) { root.render(); quiet = 0 } else quiet++
      delay(10)
    }
  }
}
