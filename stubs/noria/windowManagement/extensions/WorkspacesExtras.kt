// Stand-in of the host platform's UI toolkit: the window manager's clipboard (text only).
package noria.windowManagement.extensions

import java.util.concurrent.atomic.AtomicReference
import noria.windowManagement.api.WindowManager

private val clipboard = AtomicReference<String?>(null)

var WindowManager.clipboardText: String?
  get() = clipboard.get()
  set(value) = clipboard.set(value)
