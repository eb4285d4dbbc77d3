// Stand-in of the host platform: reads the frontend's settings (written by fleet.common.settings.changeLocal).
package fleet.frontend.settings

import com.jetbrains.rhizomedb.entity
import fleet.common.settings.SettingEntity
import fleet.common.settings.SettingsKey

@Suppress("UNCHECKED_CAST")
fun <T> queryFrontendSettings(key: SettingsKey<T>): T = entity(SettingEntity.nameAttr, key.name)?.let { it.value as T } ?: key.default
