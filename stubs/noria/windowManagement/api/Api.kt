// Stand-in of the host platform's UI toolkit: window-management values (sizes, buttons, dock menus).
package noria.windowManagement.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

data class Size(val width: Float, val height: Float)

enum class MouseButton { Left, Right }

abstract class DockMenuItem(val title: String)

/** Tells one kind of dock menu item from the others. */
interface DockMenuItemKind<T : DockMenuItem> {
  fun cast(item: DockMenuItem): T?
}

fun <T : DockMenuItem, R> DockMenuItem.letIfIs(kind: DockMenuItemKind<T>, f: (T) -> R): R? = kind.cast(this)?.let(f)

data class DockMenu(val items: List<DockMenuItem>)

class PropertyKey<T>(name: String, internal val flow: (CoroutineContext) -> Flow<T>)

/** The process's window manager. The dock menu exists on Windows only (as a jump list); the user's removals are reported on the next update. */
class WindowManager private constructor() {
  @Volatile var dockMenu: DockMenu? = null
    private set
  private val removedByUser = mutableListOf<DockMenuItem>()

  /** Calls [callback] with the property's value now and on each change, until the returned job is cancelled. */
  suspend fun <T> subscribeToProperty(key: PropertyKey<T>, callback: (T) -> Unit): Pair<PropertyKey<T>, Job>? =
    currentCoroutineContext().let { context -> key to CoroutineScope(context).launch { key.flow(context).distinctUntilChanged().collect { callback(it) } } }

  /** The user removes a recent item from the jump list (driver). */
  fun removeByUser(title: String): Boolean = synchronized(this) {
    val item = dockMenu?.items?.firstOrNull { it.title == title } ?: return false
    removedByUser += item
    dockMenu = dockMenu?.let { DockMenu(it.items - item) }
    true
  }

  /** Shows [menu]; gives the items the user removed since the last update. */
  fun update(menu: DockMenu): List<DockMenuItem> = synchronized(this) {
    dockMenu = menu
    removedByUser.toList().also { removedByUser.clear() }
  }

  companion object { val instance = WindowManager() }
}

