// Stand-in of the host platform's UI toolkit: state kept by key rather than by position, and the kernel the UI reads.
package fleet.frontend.ui.db

import androidx.compose.runtime.Composable
import noria.NoriaContext
import noria.StateCell
import noria.ValueCell
import noria.impl.Ui
import java.util.concurrent.ConcurrentHashMap

private val durable = ConcurrentHashMap<Pair<Any?, String>, StateCell<*>>()

/** One cell per ([key], [name]) for the process's life, wherever it is rendered from. */
@Suppress("UNCHECKED_CAST")
fun <T> NoriaContext.durableState(key: Any?, name: String, init: () -> T): StateCell<T> =
  durable.getOrPut(key to name) { ValueCell(init()) } as StateCell<T>

/** The store is one per process in the stand-in, so the UI reads [kernel]'s data without more ado. */
fun <K> NoriaContext.withKernel(kernel: K, content: @Composable NoriaContext.() -> Unit) =
  Ui.root().element("kernel", transparent = true) { NoriaContext.Impl.content() }
