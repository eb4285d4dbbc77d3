/*
 * Keeps the search-mode flag and the query text as Compose snapshot state, and exposes each
 * through a Noria state cell whose getter and setter use the same property, so cell writes and
 * direct calls change one shared value.
 */
package fleet.supervisor.api.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import noria.NoriaContext
import noria.StateCell
import noria.model.components.TextInputData
import noria.state
import noria.ui.components.createTextInputData

class WorkspaceSearchViewModel(isSearching: Boolean = false, query: TextInputData = createTextInputData()) {

  var isSearching: Boolean by mutableStateOf(isSearching)
    private set

  private var query: TextInputData by mutableStateOf(query)

  fun isActive(noriaContext: NoriaContext): StateCell<Boolean> = with(noriaContext) {
    state(getter = { isSearching },
          setter = { isSearching = it })
  }

  fun query(noriaContext: NoriaContext): StateCell<TextInputData> = with(noriaContext) {
    state(getter = { query }, setter = { query = it })
  }

  fun activate() {
    isSearching = true
  }

  fun cancelSearch() {
    // Ending a search also clears the query, unlike turning search off through the isActive cell,
    // which only sets the flag.
    isSearching = false
    query = query.clear()
  }

  fun speedType(typedText: String) {
    isSearching = true
    query = query.typeIn(typedText)
  }

}
