// Stand-in of the host platform: the frontend's settings, one entity per key (in memory).
package fleet.common.settings

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import fleet.kernel.change
import kotlinx.serialization.builtins.serializer

class SettingsKey<T>(val name: String, val default: T)

data class SettingEntity(override val eid: EID) : Entity {
  val value: Any? by valueAttr

  companion object : EntityType<SettingEntity>(SettingEntity::class, ::SettingEntity) {
    val nameAttr = requiredValue("name", String.serializer(), Indexing.UNIQUE)
    val valueAttr = requiredTransient<Any?>("value")
  }
}

suspend fun <T> changeLocal(key: SettingsKey<T>, value: T) {
  change {
    val setting = entity(SettingEntity.nameAttr, key.name) ?: new(SettingEntity) { it[SettingEntity.nameAttr] = key.name }
    setting[SettingEntity.valueAttr] = value
  }
}
