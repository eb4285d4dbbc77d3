// Stand-in of the host platform: small utility types.
package fleet.util

import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class UID(val id: String) {
  override fun toString(): String = id

  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}

sealed class Either<out V, out E> {
  data class Value<V>(val value: V) : Either<V, Nothing>()
  data class Error<E>(val error: E) : Either<Nothing, E>()

  companion object {
    fun <V> value(value: V): Either<V, Nothing> = Value(value)
    fun <E> error(error: E): Either<Nothing, E> = Error(error)
  }
}
