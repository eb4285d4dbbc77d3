/*
 * Holds the welcome screen's selection state and a per-window slot for external navigation
 * requests. WelcomeScreenViewModel keeps the selected sidebar key and its parameters in Compose
 * state, and looks up the selected item in the database by key on every read.
 * requestWelcomeScreenNavigation stores one request per window, and externalNavigationQuery finds
 * it. externalNavigationCollector applies the request to the view model and then deletes it,
 * checking first that it still exists.
 */
package fleet.supervisor.impl.welcomescreen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.dock.connectors.WelcomeScreenItemKey
import fleet.dock.connectors.WelcomeScreenNavigationParams
import fleet.frontend.layout.WindowEntity
import fleet.kernel.change
import fleet.supervisor.api.WelcomeScreenItem
import fleet.supervisor.api.WelcomeScreenItemExtensionEntity
import noria.model.ActionId
import noria.model.DataKey

class WelcomeScreenViewModel(defaultItem: WelcomeScreenItemKey) {
  /**
   * Starts at defaultItem. It is changed only through navigate or by writing the state directly.
   */
  val currentSideBarItem: MutableState<WelcomeScreenItemKey?> = mutableStateOf(defaultItem)

  /**
   * The setter is private, so these params change only in navigate, together with the key.
   */
  var externalParams: Map<String, String> by mutableStateOf(emptyMap())
    private set

  // Null once no item is registered under the selected key, for example after its host was removed.
  val currentItem: WelcomeScreenItem?
    get() = currentSideBarItem.value?.let { entity(WelcomeScreenItemExtensionEntity.keyAttr, it) }?.item

  /**
   * Like currentItem, this is recomputed with a database lookup on each access.
   */
  val isItemExists: Boolean get() = currentItem != null

  /**
   * Manual selection clears params: for example, a previous {action=connect} map is not kept for
   * the new item.
   */
  fun setCurrentSideBarItem(key: WelcomeScreenItemKey) = navigate(key, emptyMap())

  /**
   * Behaves exactly like setCurrentSideBarItem.
   */
  fun setCurrentSideBarItemExisted(key: WelcomeScreenItemKey) = setCurrentSideBarItem(key)

  /**
   * Key and params are written as two separate state writes.
   */
  fun navigate(key: WelcomeScreenItemKey, params: Map<String, String>) {
    currentSideBarItem.value = key
    externalParams = params
  }
}

/**
 * Action ids used by the welcome screen. CloseBanner's id is used for the banner's Cancel action
 * in emptyTabsColumnContent.
 */
enum class WelcomeScreenActionId(val id: ActionId) {
  SelectSideBarItem(ActionId("welcome-screen-select-side-bar-item")),
  Connect(ActionId("join-session-connect")),
  CancelSearch(ActionId("workspace-cancel-search")),
  CloseBanner(ActionId("welcome-screen-close-banner")),
}

internal object WelcomeScreenInternalDataKeys {
  /**
   * Data key that carries a sidebar item key.
   */
  val sideBarKey = DataKey<WelcomeScreenItemKey>("welcome-screen-side-bar-key")
}

// A window's pending request to select a sidebar item, from a showWelcomeScreen request.
data class WelcomeScreenNavigationEntity(override val eid: EID) : Entity {
  val params: WelcomeScreenNavigationParams by paramsAttr

  companion object : EntityType<WelcomeScreenNavigationEntity>(WelcomeScreenNavigationEntity::class, ::WelcomeScreenNavigationEntity) {
    val windowAttr = requiredRef<WindowEntity>("window", RefFlags.UNIQUE)
    val paramsAttr = requiredTransient<WelcomeScreenNavigationParams>("params")
  }
}

fun ChangeScope.requestWelcomeScreenNavigation(window: WindowEntity, params: WelcomeScreenNavigationParams) {
  // Any earlier request for the window is deleted first, which keeps the UNIQUE window reference
  // valid. A newer request therefore replaces an older one that was never applied.
  entity(WelcomeScreenNavigationEntity.windowAttr, window)?.let(::delete)
  new(WelcomeScreenNavigationEntity) {
    it[WelcomeScreenNavigationEntity.windowAttr] = window
    it[WelcomeScreenNavigationEntity.paramsAttr] = params
  }
}

/**
 * Returns null when the window has no pending request.
 */
fun externalNavigationQuery(windowEntity: WindowEntity): WelcomeScreenNavigationEntity? =
  entity(WelcomeScreenNavigationEntity.windowAttr, windowEntity)

// Each request is applied once, then dropped.
fun externalNavigationCollector(viewModel: WelcomeScreenViewModel): suspend (WelcomeScreenNavigationEntity) -> Unit = { request ->
  viewModel.navigate(request.params.itemKey, request.params.externalParams)
  change { if (request.exists()) delete(request) }
}
