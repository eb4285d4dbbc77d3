// Stand-in of the host platform's UI toolkit: dialogs, text inputs, popup buttons, scrolling.
package noria.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.ThemeKey
import noria.NoriaContext
import noria.StateCell
import noria.ValueCell
import noria.impl.Ui
import noria.model.ActionId
import noria.model.ActionPresentation
import noria.model.CommonTrigger
import noria.model.components.TextInputData
import noria.remember
import noria.ui.core.ScrollDirection

sealed class AlertDialogAction(val text: String) {
  class Confirm(text: String) : AlertDialogAction(text)
  class Cancel(text: String) : AlertDialogAction(text)
}

/** A dialog with one button per action; Confirm and Back answer with the first Confirm / Cancel action. */
fun NoriaContext.alertDialog(title: String, message: String, icon: ThemeKey<String>?, onAction: (AlertDialogAction) -> Unit,
                             actions: Array<AlertDialogAction>) = Ui.root().element("dialog") { dialog ->
  dialog.label = title
  actions.firstOrNull { it is AlertDialogAction.Confirm }?.let { a ->
    dialog.actions += noria.model.Action(ActionId("dialog.confirm"), presentation = ActionPresentation(a.text), triggers = setOf(CommonTrigger.Confirm)) { _, _ -> onAction(a) }
  }
  actions.firstOrNull { it is AlertDialogAction.Cancel }?.let { a ->
    dialog.actions += noria.model.Action(ActionId("dialog.cancel"), presentation = ActionPresentation(a.text), triggers = setOf(CommonTrigger.Back)) { _, _ -> onAction(a) }
  }
  icon?.let { Ui.root().element("icon") { n -> n.label = it.name } }
  Ui.root().element("text") { it.label = message }
  actions.forEach { a -> Ui.root().element("button") { it.label = a.text; it.onClick = { onAction(a) } } }
}

enum class ScrollBarVisibility { AUTO, ALWAYS_VISIBLE }

fun hoverScrollBarThickness(): Dp = 10.dp

/**
 * Here direction, contentPadding and scrollBarVisibility are ignored, and the content is only
 * recorded inside a transparent element that never scrolls, unlike the platform's scroll, which
 * shows its content in a viewport that scrolls along the given direction.
 */
fun NoriaContext.scroll(direction: ScrollDirection = ScrollDirection.VERTICAL, modifier: Modifier = Modifier, contentPadding: PaddingValues = PaddingValues(0.dp),
                        scrollBarVisibility: ScrollBarVisibility = ScrollBarVisibility.AUTO, content: @Composable NoriaContext.() -> Unit) =
  Ui.root().element("scroll", modifier, transparent = true) { NoriaContext.Impl.content() }

/** Clicks on the element's siblings are refused while it is composed. */
fun Modifier.mouseBlocker(): Modifier = then(Modifier.Applier { it.blocksSiblings = true })

val localConfirmationActionFocusRequester: ProvidableCompositionLocal<FocusRequester?> = ProvidableCompositionLocal { null }

data class TextInputStyle(val isError: Boolean = false, val contentPadding: PaddingValues = PaddingValues(0.dp))
fun largeTextInputStyle() = TextInputStyle()
fun largeErrorTextInputStyle() = TextInputStyle(isError = true)
fun borderlessTransparentTextInputStyle() = TextInputStyle()

fun createTextInputData(text: String = "") = TextInputData(text)

class TextInputModel(val state: StateCell<TextInputData>, private val onValueChange: ((TextInputData, TextInputData) -> Unit)?) {
  fun setText(text: String) {
    val old = state.value
    val new = old.copy(text = text)
    state.value = new
    onValueChange?.invoke(old, new)
  }
}

fun textInputModel(text: StateCell<TextInputData>, onValueChange: ((TextInputData, TextInputData) -> Unit)? = null) = TextInputModel(text, onValueChange)

/** Recorded as `input "<placeholder>" = "<text>"`; the driver's type replaces the text while the input is enabled. */
fun NoriaContext.TextInput(model: TextInputModel, modifier: Modifier = Modifier, style: TextInputStyle = largeTextInputStyle(), placeholder: String? = null,
                           leftDecoration: (@Composable NoriaContext.() -> Unit)? = null, rightDecoration: (@Composable NoriaContext.() -> Unit)? = null) =
  Ui.root().element("input", modifier) { n ->
    val data = model.state.value
    n.label = placeholder
    n.value = data.text
    if (!data.enabled) n.flags += "disabled" else n.onType = model::setText
    if (style.isError) n.flags += "error"
    leftDecoration?.invoke(NoriaContext.Impl)
    rightDecoration?.invoke(NoriaContext.Impl)
  }

/** A button named by its icon that opens [popup] below it; [isActive] holds whether it is open (kept internally when null). */
fun NoriaContext.iconPopupButton(icon: ThemeKey<String>, modifier: Modifier = Modifier, isActive: StateCell<Boolean>? = null,
                                 popup: @Composable NoriaContext.() -> Unit) {
  val own = remember { ValueCell(false) }
  val open = isActive ?: own
  Ui.root().element("button", modifier) { n ->
    n.label = icon.name.substringAfterLast('.')
    n.onClick = { open.value = !open.value }
    if (open.value) {
      n.flags += "open"
      Ui.root().element("popup") { Ui.root().withLocals(mapOf(localPopupClose to { open.value = false })) { NoriaContext.Impl.popup() } }
    }
  }
}

/** Closes the popup being rendered; menus call it after an action that closes them. */
val localPopupClose: ProvidableCompositionLocal<() -> Unit> = ProvidableCompositionLocal { {} }
