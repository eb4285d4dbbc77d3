// Stand-in of the host platform: a value kept in serialized form, equal by content.
package fleet.util.openmap

import fleet.util.serialization.defaultJson
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SerializedValue(val json: JsonElement) {
  fun <T> get(serializer: DeserializationStrategy<T>): T = defaultJson.decodeFromJsonElement(serializer, json)

  override fun toString(): String = json.toString()

  companion object {
    fun <T : Any> fromDeserializedValue(value: T?, serializer: KSerializer<T>): SerializedValue =
      SerializedValue(defaultJson.encodeToJsonElement(serializer.nullable, value))
  }
}
