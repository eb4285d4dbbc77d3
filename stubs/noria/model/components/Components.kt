// Stand-in of the host platform's UI toolkit: text input data.
package noria.model.components

data class TextInputData(val text: String, val enabled: Boolean = true) {
  fun clear() = copy(text = "")
  fun typeIn(typed: String) = copy(text = text + typed)
}
