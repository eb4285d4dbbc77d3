// Stand-in of the host platform: the ship version, plug-in install requests and plug-ins that failed to resolve.
package fleet.common.plugins

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.bundles.PluginCommand
import fleet.bundles.PluginName
import fleet.common.settings.SettingsKey

data class ShipVersion(val version: String)

/** From the `ship.version` system property, else the jar's implementation version. */
fun currentShipVersion(): ShipVersion =
  ShipVersion(System.getProperty("ship.version") ?: ShipVersion::class.java.`package`?.implementationVersion ?: "dev")

val pluginsToInstallKey: SettingsKey<List<PluginCommand>> = SettingsKey("pluginsToInstall", emptyList())

data class WorkspacePluginsResolutionProblemEntity(override val eid: EID) : Entity {
  companion object : EntityType<WorkspacePluginsResolutionProblemEntity>(WorkspacePluginsResolutionProblemEntity::class,
                                                                         ::WorkspacePluginsResolutionProblemEntity) {
    val pluginNameAttr = requiredTransient<PluginName>("pluginName")
  }
}

