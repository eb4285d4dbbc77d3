// Stand-in of the host platform: plugin names and plugin install commands.
package fleet.bundles

import kotlinx.serialization.Serializable

@Serializable
data class PluginName(val name: String)

@Serializable
sealed class PluginCommand {
  @Serializable
  data class Add(val pluginName: PluginName) : PluginCommand()

  @Serializable
  data class Remove(val pluginName: PluginName) : PluginCommand()
}
