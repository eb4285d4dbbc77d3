// Stand-in of the host platform: the frontend's windows, as entities, and their layouts (no real windows).
package fleet.frontend.layout

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.dock.api.WindowSkeleton
import fleet.kernel.change
import kotlinx.serialization.builtins.serializer
import noria.windowManagement.api.WindowManager
import java.util.concurrent.atomic.AtomicLong

data class WindowEntity(override val eid: EID) : Entity {
  val id: Long by idAttr
  val expectingToBeReused: Boolean by expectingToBeReusedAttr
  val skeleton: WindowSkeleton? by skeletonAttr
  val lastFocused: Long by lastFocusedAttr

  /** True once the window's layout exists. */
  val initialized: Boolean get() = entity(WindowLayoutEntity.windowAttr, this) != null

  companion object : EntityType<WindowEntity>(WindowEntity::class, ::WindowEntity) {
    val idAttr = requiredValue("id", Long.serializer(), Indexing.UNIQUE)
    val expectingToBeReusedAttr = requiredValue("expectingToBeReused", Boolean.serializer()) { false }
    val skeletonAttr = optionalTransient<WindowSkeleton>("skeleton")
    val lastFocusedAttr = requiredValue("lastFocused", Long.serializer()) { 0L }
  }
}

private val windowIds = AtomicLong()

/** Creates a window with an empty layout, focused now. */
fun ChangeScope.newWindow(skeleton: WindowSkeleton? = null): WindowEntity {
  val window = new(WindowEntity) {
    it[WindowEntity.idAttr] = windowIds.incrementAndGet()
    it[WindowEntity.skeletonAttr] = skeleton
    it[WindowEntity.lastFocusedAttr] = System.nanoTime()
  }
  new(WindowLayoutEntity) {
    it[WindowLayoutEntity.windowAttr] = window
    it[WindowLayoutEntity.mainPanelAttr] = Panel()
  }
  return window
}

data class TabGroup(val children: List<String> = emptyList())

data class Panel(val children: List<TabGroup> = listOf(TabGroup()), val activeIndex: Int = 0) {
  val active: TabGroup get() = children[activeIndex]
}

/** Deleted with its window (required ref). */
data class WindowLayoutEntity(override val eid: EID) : Entity {
  val mainPanel: Panel by mainPanelAttr

  companion object : EntityType<WindowLayoutEntity>(WindowLayoutEntity::class, ::WindowLayoutEntity) {
    val windowAttr = requiredRef<WindowEntity>("window", RefFlags.UNIQUE)
    val mainPanelAttr = requiredTransient<Panel>("mainPanel")
  }
}

fun WindowEntity.layout(): WindowLayoutEntity = checkNotNull(entity(WindowLayoutEntity.windowAttr, this)) { "$this has no layout" }

fun lastFocusedWindowOrNull(): WindowEntity? = WindowEntity.all().maxByOrNull { it.lastFocused }

@Suppress("UNUSED_PARAMETER")
suspend fun bringWindowToFront(window: WindowEntity, windowManager: WindowManager) {
  change { if (window.exists()) window[WindowEntity.lastFocusedAttr] = System.nanoTime() }
}

suspend fun WindowEntity.deleteWindow() {
  change { delete(this@deleteWindow) }
}

/** Marks the window with [windowId] as waiting to be reused by a ship; null when there is none or it is already marked. */
suspend fun tryMarkWindowReused(windowId: Long): Long? = change {
  entity(WindowEntity.idAttr, windowId)?.takeIf { !it.expectingToBeReused }?.let {
    it[WindowEntity.expectingToBeReusedAttr] = true
    windowId
  }
}
