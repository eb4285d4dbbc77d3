// Stand-in of the host platform's UI toolkit: a read-only text editor view.
package noria.ui.components.editor

import noria.NoriaContext
import noria.StateCell
import noria.impl.Ui

class EditorState(val text: String)

/** Recorded as `editor` with one `text` per line. */
fun NoriaContext.simpleEditorView(state: StateCell<EditorState>) = Ui.root().element("editor") {
  state.value.text.lines().forEach { line -> Ui.root().element("text") { it.label = line } }
}
