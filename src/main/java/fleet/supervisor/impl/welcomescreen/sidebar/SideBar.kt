/*
 * Renders a 200dp-wide list of welcome-screen items inside a boundary, keeping a selection owned
 * by the caller in step with the list's own selection state. A derived state object builds the
 * list model from the caller's selection or the locally held model. When the list writes a new
 * model, it is stored in the local list state and onSelect is called. The list view forwards user
 * selection to onSelect and activation to onConfirm, passing only the first key each time.
 */
package fleet.supervisor.impl.welcomescreen.sidebar

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.dock.connectors.WelcomeScreenItemKey

import noria.ClosureContext
import noria.NoriaContext
import noria.state
import noria.ui.components.list.ListItem
import noria.ui.components.list.ListModel
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.defaultListItemSpacing
import noria.ui.components.list.defaultListState
import noria.ui.components.list.listModel
import noria.ui.components.list.listView
import noria.ui.core.boundary

@Composable
fun NoriaContext.SideBar(
    items: List<ListItem<WelcomeScreenItemKey>>,
    selection: State<WelcomeScreenItemKey?>,
    modifier: Modifier = Modifier,
    onConfirm: ClosureContext.(WelcomeScreenItemKey) -> Unit,
    onSelect: ClosureContext.(WelcomeScreenItemKey) -> Unit
) = boundary {
  val listState = defaultListState<WelcomeScreenItemKey>()
  val listOptions = ListViewOptions(true, true, itemSpacing = defaultListItemSpacing())
  // The caller's selection wins, so the highlight follows navigation requests and fallbacks too; the
  // list's own model is used only while the caller has no selection.
  val model = state({
                      ListModel(
                        selectionFirst = selection.value ?: listState.value?.selectionFirst,
                        selectionLast = selection.value ?: listState.value?.selectionLast,
                        selectionCursor = selection.value ?: listState.value?.selectionCursor,
                      )
                    }, { newModel ->
                      listState.value = newModel
                      // onSelect fires only when the new cursor is non-null.
                      newModel.selectionCursor?.let { key -> onSelect(key) }
                    })
  listView(
    listModel = listModel(
      items = items,
      listState = model,
      options = listOptions,
      onSelect = { keys -> onSelect(keys.first()) },
      onActivate = { keys -> onConfirm(keys.first()) },
    ), modifier = modifier.width(200.dp)
  )
}
