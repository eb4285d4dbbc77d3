/*
 * Renders the launcher supervisor's host forms. The new-connection form edits both the name and
 * the command, and the edit form keeps the host's name and edits only the command. Both use one
 * form that holds the two texts and a tried flag in composition state, and it calls back with a
 * trimmed host only when neither text is blank.
 */
package fleet.supervisor.example

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import fleet.compose.theme.components.Button
import fleet.supervisor.api.ShipHostSupervisorViewBuilder
import noria.ClosureContext
import noria.NoriaContext
import noria.StateCell
import noria.model.components.TextInputData
import noria.state
import noria.ui.components.TextInput
import noria.ui.components.createTextInputData
import noria.ui.components.largeErrorTextInputStyle
import noria.ui.components.largeTextInputStyle
import noria.ui.components.textInputModel

// The launcher's New Connection and Edit Connection forms: a name (the host id) and a command, neither left empty.
fun ShipHostSupervisorViewBuilder<String, LauncherHost, LauncherShip>.connectionForms() {
  // The new form starts from two empty texts, and its callback passes the typed name as the host
  // id along with the host.
  newConnectionRenderer { modifier, onValidate ->
    ConnectionForm(LauncherHost("", ""), editName = true, "Connect", modifier) { onValidate(it.name, it) }
  }
  editConnectionRenderer { host, modifier, onValidate ->
    ConnectionForm(host, editName = false, "Save", modifier) { onValidate(it) }
  }
}

private fun NoriaContext.ConnectionForm(host: LauncherHost, editName: Boolean, button: String, modifier: Modifier,
                                        onValidate: ClosureContext.(LauncherHost) -> Unit) {
  val name = state { createTextInputData(host.name) }
  val command = state { createTextInputData(host.command) }
  // Stays false until the first press, so blank fields are not marked as errors before the user
  // has tried to submit.
  val tried = state { false }
  fun input(text: StateCell<TextInputData>, placeholder: String) =
    TextInput(textInputModel(text), style = if (tried.value && text.value.text.isBlank()) largeErrorTextInputStyle() else largeTextInputStyle(),
              placeholder = placeholder)
  Column(modifier) {
    if (editName) input(name, "Name")
    input(command, "Command")
    Button(text = button) {
      // Set before validation, so a rejected press marks each blank field with the error style on
      // the next render.
      tried.value = true
      if (name.value.text.isNotBlank() && command.value.text.isNotBlank()) onValidate(LauncherHost(name.value.text.trim(), command.value.text.trim()))
    }
  }
}
