// Stand-in of the host platform: the ship version, plug-in install requests and plug-ins that failed to resolve.
package fleet.common.plugins

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entity
import fleet.bundles.PluginCommand
import fleet.bundles.PluginName
import fleet.common.settings.SettingsKey
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.change
import fleet.kernel.plugins.LoadedPluginEntity
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.rete.collect
import fleet.kernel.rete.query

data class ShipVersion(val version: String)

/** From the `ship.version` system property, else the jar's implementation version. */
fun currentShipVersion(): ShipVersion =
  ShipVersion(System.getProperty("ship.version") ?: ShipVersion::class.java.`package`?.implementationVersion ?: "dev")

val pluginsToInstallKey: SettingsKey<List<PluginCommand>> = SettingsKey("pluginsToInstall", emptyList())

data class WorkspacePluginsResolutionProblemEntity(override val eid: EID) : Entity {
  val pluginName: PluginName by pluginNameAttr

  companion object : EntityType<WorkspacePluginsResolutionProblemEntity>(WorkspacePluginsResolutionProblemEntity::class,
                                                                         ::WorkspacePluginsResolutionProblemEntity) {
    val pluginNameAttr = requiredTransient<PluginName>("pluginName")
  }
}

/**
 * The host runs this beside the kernel: each plug-in added to [pluginsToInstallKey] is loaded from [available], or
 * gets a resolution problem when this host has no such plug-in.
 */
suspend fun installRequestedPlugins(available: Map<PluginName, Plugin>) {
  query { queryFrontendSettings(pluginsToInstallKey) }.collect { commands ->
    for (command in commands.filterIsInstance<PluginCommand.Add>()) {
      val name = command.pluginName
      if (entity(LoadedPluginEntity.pluginNameAttr, name) != null) continue
      val plugin = available[name]
      if (plugin != null) loadPlugin(name, plugin)
      else if (entity(WorkspacePluginsResolutionProblemEntity.pluginNameAttr, name) == null) change {
        new(WorkspacePluginsResolutionProblemEntity) { it[WorkspacePluginsResolutionProblemEntity.pluginNameAttr] = name }
      }
    }
  }
}
