/*
 * Declares a welcome-screen sidebar item and the database entity that registers one. The entity
 * holds the item's key as a serialized value with unique indexing, so a key belongs to at most one
 * entity. The item itself is held as a transient value.
 */
package fleet.supervisor.api

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.compose.theme.ThemeKey
import fleet.dock.connectors.WelcomeScreenItemKey
import noria.NoriaContext

/**
 * One entry of the welcome screen's sidebar: its key, optional icon and name, and its detail pane.
 */
interface WelcomeScreenItem {
  fun key(): WelcomeScreenItemKey

  /**
   * icon and name both default to null, so an item needs only a key and a detail pane.
   */
  fun icon(): ThemeKey<String>? = null

  fun name(): String? = null

  @Composable
  fun NoriaContext.renderDetail(externalParams: Map<String, String>)
}

data class WelcomeScreenItemExtensionEntity(override val eid: EID) : Entity {
  companion object : EntityType<WelcomeScreenItemExtensionEntity>(WelcomeScreenItemExtensionEntity::class, ::WelcomeScreenItemExtensionEntity) {
    val keyAttr = requiredValue("key", WelcomeScreenItemKey.serializer(), Indexing.UNIQUE)
    val itemAttr = requiredTransient<WelcomeScreenItem>("item")
  }

  val item: WelcomeScreenItem by itemAttr
}
