// Stand-in of the host platform's UI toolkit: lists with selection, activation and speed search.
package noria.ui.components.list

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.ItemOpts
import fleet.compose.theme.text.TextMatching
import noria.ClosureContext
import noria.NoriaContext
import noria.StateCell
import noria.ValueCell
import noria.impl.Ui
import noria.model.Action
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.ActionPresentation
import noria.model.CommonTrigger
import noria.model.DataKey
import noria.model.PerformScope
import noria.model.Propagate
import noria.model.components.TextInputData
import noria.remember
import noria.ui.events.ActionScope

interface ListItemOpts : ItemOpts {
  override val isCursor: Boolean
  val matcher: TextMatching.Matcher?
}

/** One row: [identityKey] is the item handed to selection and handlers (read back as [item]); [key] keys its remembered state. */
class ListItem<T>(val key: Any, val identityKey: T, matchKey: Any?, val selectable: Boolean = true, val textToMatch: String? = null,
                  val content: @Composable NoriaContext.(ListItemOpts) -> Unit) {
  val item: T get() = identityKey
}

sealed class SpeedSearchOptions {
  data object None : SpeedSearchOptions()
  class Custom(val active: StateCell<Boolean>, val filter: StateCell<TextInputData>, shouldFilterExternally: Boolean,
               val onCreateObject: PerformScope.(String) -> Unit) : SpeedSearchOptions()
}

data class ListViewOptions(val isSelectionEnabled: Boolean = true, val useGroups: Boolean = false,
                           val speedSearchOptions: SpeedSearchOptions = SpeedSearchOptions.None, val itemSpacing: Dp = 0.dp)

fun defaultListItemSpacing(): Dp = 2.dp

/** Handlers get the selected or activated items; returning [Propagate.STOP] ends the handling there. */
typealias ListHandler<T> = ClosureContext.(List<T>) -> Any?

/** The list's selection; the model that [listModel] builds also carries the items, state cell, options and handlers. */
class ListModel<T>(val selectionFirst: T? = null, val selectionLast: T? = null, val selectionCursor: T? = null,
                   val items: List<ListItem<T>> = emptyList(), val listState: StateCell<ListModel<T>>? = null,
                   val options: ListViewOptions = ListViewOptions(), val onSelect: ListHandler<T>? = null, val onActivate: ListHandler<T>? = null)

fun <T> NoriaContext.defaultListState(): StateCell<ListModel<T>?> = remember { ValueCell<ListModel<T>?>(null) }

fun <T> NoriaContext.listModel(items: List<ListItem<T>>, listState: StateCell<ListModel<T>>? = null, options: ListViewOptions = ListViewOptions(),
                               onSelect: ListHandler<T>? = null, onActivate: ListHandler<T>? = null): ListModel<T> {
  val state = listState ?: remember { ValueCell(ListModel<T>()) }
  val s = state.value
  return ListModel(s.selectionFirst, s.selectionLast, s.selectionCursor, items, state, options, onSelect, onActivate)
}

private class Opts(override val isSelected: Boolean, override val isFocused: Boolean, override val isCursor: Boolean,
                   override val matcher: TextMatching.Matcher?) : ListItemOpts {
  override val isHovered: Boolean get() = false
}

/** Records `list` with one `item` per row; a click selects, Confirm activates, typing filters by speed search. */
fun <T> NoriaContext.listView(listModel: ListModel<T>, modifier: Modifier = Modifier, focusable: Boolean = true,
                              header: (@Composable NoriaContext.() -> Unit)? = null, hideHorizontalScrollBar: Boolean = false) =
  Ui.root().element("list", modifier) { list ->
    val speed = listModel.options.speedSearchOptions as? SpeedSearchOptions.Custom
    val query = speed?.takeIf { it.active.value }?.filter?.value?.text.orEmpty()
    val selected = listOfNotNull(listModel.selectionFirst, listModel.selectionLast).toSet()
    val focused = list.root.focusId?.startsWith(list.id) == true
    fun handle(handler: ListHandler<T>?, items: List<T>, context: ActionContext) = ActionScope(context).run { handler?.invoke(this, items) }
    list.actions += Action(ActionId("list.activate"), presentation = ActionPresentation("Activate"), triggers = setOf(CommonTrigger.Confirm),
                           isEnabled = { listModel.selectionCursor != null }) { context, _ ->
      handle(listModel.onActivate, listOfNotNull(listModel.selectionCursor), context)
    }
    if (speed != null) list.onType = { typed -> ActionScope(list.context).run { speed.onCreateObject(this, typed) } }
    header?.invoke(NoriaContext.Impl)
    listModel.items
      .filter { query.isEmpty() || it.textToMatch.orEmpty().contains(query, ignoreCase = true) }
      .forEach { item ->
        Ui.root().element("item", id = "${list.id}/i:${item.key}") { n ->
          val isSelected = item.identityKey in selected
          val isCursor = item.identityKey == listModel.selectionCursor
          if (isSelected) n.flags += "selected"
          if (item.selectable && listModel.options.isSelectionEnabled) n.onClick = { context ->
            listModel.listState?.value = ListModel(item.identityKey, item.identityKey, item.identityKey)
            list.root.focusId = n.id
            handle(listModel.onSelect, listOf(item.identityKey), context)
          }
          item.content.invoke(NoriaContext.Impl, Opts(isSelected, focused, isCursor, query.takeIf { it.isNotEmpty() }?.let { TextMatching.Matcher(it) }))
        }
      }
  }

/** Only lists have speed search in the stand-in, so inputs keep their typing. */
fun Modifier.overrideSpeedSearchActions(actions: Set<DataKey<*>>, newAction: (String, Any?) -> Unit): Modifier = this
