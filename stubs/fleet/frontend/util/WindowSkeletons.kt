// Stand-in of the host platform: where a new window opens.
package fleet.frontend.util

import fleet.dock.api.WindowSkeleton
import fleet.frontend.layout.WindowEntity
import noria.windowManagement.api.WindowManager

/** The bounds of [window] moved down and right, so the new window does not cover it; null when they are unknown. */
@Suppress("UNUSED_PARAMETER")
fun nextWindowSkeleton(window: WindowEntity, windowManager: WindowManager): WindowSkeleton? =
  window.skeleton?.let { it.copy(x = it.x + 30, y = it.y + 30) }
