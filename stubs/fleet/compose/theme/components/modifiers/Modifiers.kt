// Stand-in of the host platform's UI toolkit: click and tooltip modifiers.
package fleet.compose.theme.components.modifiers

import androidx.compose.ui.Modifier
import fleet.compose.theme.components.clickWith
import noria.model.CommonTrigger
import noria.ui.events.ActionScope
import noria.ui.events.HandlerScope
import noria.windowManagement.api.MouseButton

/** [onClick] runs on a click with [mouseButton], and also with [alsoOnMouseClicks] when given. */
fun Modifier.clickable(onClick: HandlerScope.() -> Unit, mouseButton: MouseButton = MouseButton.Left, alsoOnMouseClicks: MouseButton? = null): Modifier =
  then(Modifier.Applier { n ->
    val buttons = setOfNotNull(mouseButton, alsoOnMouseClicks)
    if (MouseButton.Left in buttons) n.clickWith(true, onClick)
    if (MouseButton.Right in buttons) n.onRightClick = { context -> ActionScope(context).run(onClick) }
  })

fun Modifier.tooltip(title: String): Modifier = then(Modifier.Applier { it.tooltip = title })
fun Modifier.tooltip(trigger: CommonTrigger): Modifier = tooltip(trigger.name)
