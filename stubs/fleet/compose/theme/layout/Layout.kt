// Stand-in of the host platform's UI toolkit: navigation stacks and outsets.
package fleet.compose.theme.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import noria.NoriaContext
import noria.ValueCell
import noria.impl.Ui
import noria.model.Action
import noria.model.ActionId
import noria.model.ActionPresentation
import noria.model.CommonTrigger
import noria.remember

class NavigationStack<T>(initial: T) {
  private val entries = ValueCell(listOf(initial))
  val current: T get() = entries.value.last()
  val canPop: Boolean get() = entries.value.size > 1
  fun push(path: T) { entries.value = entries.value + path }
  fun pop() { if (canPop) entries.value = entries.value.dropLast(1) }
}

fun <T> NoriaContext.rememberNavigationStack(initial: T): NavigationStack<T> = remember { NavigationStack(initial) }

/** Shows the stack's current path; the Back trigger pops it. */
fun <T> NoriaContext.NavigationView(stack: NavigationStack<T>, modifier: Modifier = Modifier, content: @Composable NoriaContext.(T) -> Unit) =
  Ui.root().element("navigation", modifier, transparent = true) { n ->
    n.actions += Action(ActionId("navigation.back"), presentation = ActionPresentation("Back"), isEnabled = { stack.canPop },
                        triggers = setOf(CommonTrigger.Back)) { _, _ -> stack.pop() }
    val path = stack.current
    Ui.root().element("page", id = "${n.id}/p:$path", transparent = true) { NoriaContext.Impl.content(path) }
  }

fun Modifier.outset(all: Dp): Modifier = this
fun Modifier.outset(horizontal: Dp = 0.dp, vertical: Dp = 0.dp): Modifier = this
