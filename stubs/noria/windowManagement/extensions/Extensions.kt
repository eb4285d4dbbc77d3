// Stand-in of the host platform's UI toolkit: the window manager (window list, dock menu / jump list, render APIs, file managers).
package noria.windowManagement.extensions

import fleet.api.Os
import fleet.api.isWindows
import fleet.dock.api.ShipScope
import noria.standin.UiDriver
import noria.windowManagement.api.DockMenu
import noria.windowManagement.api.DockMenuItem
import noria.windowManagement.api.DockMenuItemKind
import noria.windowManagement.api.PropertyKey
import noria.windowManagement.api.WindowManager

enum class RenderApis {
  Default, Metal, OpenGL, DirectX, Vulkan, Software;
  companion object {
    fun fromStringOrDefault(name: String): RenderApis = entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: Default
  }
}


object WindowManagerPropertyKeys {
  /** The open windows: the dock's dialog windows, the frontend windows, and one window per running ship other than the supervisor. */
  val windows = PropertyKey<List<String>>("windows") { UiDriver.windowNames(it[ShipScope]) }
}

class WindowsJumpListRecentItem(name: String, val path: String, title: String) : DockMenuItem(title) {
  companion object : DockMenuItemKind<WindowsJumpListRecentItem> {
    override fun cast(item: DockMenuItem) = item as? WindowsJumpListRecentItem
  }
}

class WindowsJumpListTask(title: String, val argument: String) : DockMenuItem(title)

fun windowsJumpListRecentItem(name: String, path: String, title: String): DockMenuItem = WindowsJumpListRecentItem(name, path, title)
fun windowsJumpListTask(title: String, argument: String): DockMenuItem = WindowsJumpListTask(title, argument)
val WindowsJumpListRecentItem.windowsJumpListRecentItemArgument: String get() = path

fun windowManager(): WindowManager = WindowManager.instance

fun WindowManager.updateDockMenu(menu: DockMenu): Result<List<DockMenuItem>> =
  if (Os.local().isWindows) Result.success(update(menu)) else Result.failure(UnsupportedOperationException("no dock menu on this system"))

class FileManager(val name: String) {
  val revealed = mutableListOf<String>()
}

val FileManager.displayName: String get() = name
fun revealFileInManager(fileManager: FileManager, location: String) { fileManager.revealed += location }
