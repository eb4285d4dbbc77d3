// Stand-in of the host platform's UI toolkit: editor data keys.
package noria.model.components.editor

import noria.model.DataKey

object EditorDataKeys {
  val editorModel = DataKey<Any>("editorModel")
}
