// Stand-in of the host platform's UI toolkit: colors for the native window.
package fleet.compose.foundation.skia

import androidx.compose.ui.graphics.Color

fun Color.toSkija(): Int = argb.toInt()
