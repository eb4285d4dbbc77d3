/*
 * Renders a welcome-screen panel where a session URL or workspace ID is typed in and a connection
 * is started, and registers that panel as a welcome-screen item. The panel keeps three state
 * cells: a connecting flag, the text input, and an optional error message. Both connect paths pass
 * these cells to join. join raises the flag, launches the connection body in the plugin scope, and
 * gives it a callback that lowers the flag and stores the error. While the flag is up, a side
 * effect disables the input and both buttons render disabled.
 */
package fleet.supervisor.impl.welcomescreen.joinsession

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.largePrimaryButtonStyle
import fleet.compose.theme.components.progressIndicators.ProgressSpinner
import fleet.dock.connectors.CommonWelcomeScreenItemKeys
import fleet.dock.connectors.WelcomeScreenItemKey
import fleet.frontend.LocalPluginScope
import fleet.frontend.isInternalMode
import fleet.frontend.layout.WindowEntity
import fleet.frontend.ui.db.durableState
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.supervisor.api.WelcomeScreenItem
import fleet.supervisor.api.WelcomeScreenItemExtensionEntity
import fleet.supervisor.api.components.HeaderTitle
import fleet.supervisor.api.components.WelcomeScreenDetailTitle
import fleet.supervisor.api.components.WelcomeScreenDetailView
import fleet.supervisor.impl.welcomescreen.WelcomeScreenActionId
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import noria.NoriaContext
import noria.StateCell
import noria.model.Action
import noria.model.ActionPresentation
import noria.model.CommonTrigger
import noria.model.components.TextInputData
import noria.sideEffect
import noria.state
import noria.ui.components.TextInput
import noria.ui.components.TextInputModel
import noria.ui.components.largeErrorTextInputStyle
import noria.ui.components.largeTextInputStyle
import noria.ui.components.textInputModel
import noria.ui.core.overrideContextActions
import noria.ui.withModifier

internal object JoinSessionEmptyStateItem : WelcomeScreenItem {

  internal val logger = KLoggers.logger(JoinSessionEmptyStateItem::class)

  override fun key(): WelcomeScreenItemKey.Custom = CommonWelcomeScreenItemKeys.joinSession

  @Composable
  override fun NoriaContext.renderDetail(externalParams: Map<String, String>) {
    WelcomeScreenDetailView {
      WelcomeScreenDetailTitle {
        HeaderTitle("Join Session")
      }
      Column(propagateMinConstraints = true) {
        val window = LocalWindowEntity.current
        val connectingState = state { false }
        // Unlike the two plain state cells, the input text is kept through durableState, keyed to
        // the window and a fixed name.
        val inputState = durableState(window, "join session state") { TextInputData("") }
        val errorState = state<String?> { null }
        UiText("Session URL or workspace ID")
        val connecting = connectingState.read()
        // The input is locked while a connection attempt is in progress
        sideEffect(connecting) {
          // copy keeps the typed text and only flips enabled, so the text stays as it was while
          // the attempt runs.
          inputState.update {
            it.copy(
              enabled = !connecting
            )
          }
        }
        Spacer(Modifier.height(8.dp))
        withModifier(Modifier.width(540.dp)) {
          // Any non-null error switches the field to the error style until the message is cleared.
          val style =
            if (errorState.read() != null) largeErrorTextInputStyle() else largeTextInputStyle()
          val model: TextInputModel = textInputModel(
            inputState,
            onValueChange = { _, _ -> errorState.update { null } }
          )
          TextInput(model, style = style)
        }
        // The message appears under the field only while it is non-null; join's callback sets it
        // to whatever the connection body reports.
        errorState.read()?.let { UiText(it) }

        Spacer(modifier = Modifier.height(24.dp))
        val pluginScope = LocalPluginScope.current
        // The Connect action is attached to the whole area, so the Confirm trigger and the Connect
        // button both reach it. Its isEnabled reads the connecting flag, which blocks a second
        // attempt while one is running.
        Box(
          Modifier
            .overrideContextActions(
              Action(
                WelcomeScreenActionId.Connect.id,
                presentation = ActionPresentation("Connect"),
                isEnabled = { !connectingState.read() },
                triggers = setOf(CommonTrigger.Confirm),
                perform = { _, _ -> connect(connectingState, inputState, errorState, pluginScope, window) }
              )
            ),
          contentAlignment = Alignment.TopStart
        ) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            // The button fires the action by id rather than calling connect itself, so it goes
            // through the same action as the Confirm trigger.
            Button(
              text = "Connect",
              enabled = !connecting,
              style = largePrimaryButtonStyle(),
              onClick = { triggerAction(WelcomeScreenActionId.Connect.id) }
            )
            // Only in internal mode; this button calls connectWithLocalShip directly instead of
            // going through the action.
            if (isInternalMode()) {
              Spacer(Modifier.width(12.dp))
              Button(
                text = "Connect to remote workspace with local ship",
                enabled = !connecting,
                style = largePrimaryButtonStyle(),
                onClick = { connectWithLocalShip(inputState, errorState, pluginScope, connectingState, window) }
              )
            }
            // The spinner shows exactly while the flag is true, which is from join's start until
            // the callback runs.
            if (connecting) {
              Spacer(Modifier.width(12.dp))
              ProgressSpinner()
            }
          }

        }
      }
    }
  }
}

/**
 * Registers the singleton under its own key, so the welcome screen can find the item by that key.
 */
fun ContributionScope.joinSessionEmptyStateItem() {
  new(WelcomeScreenItemExtensionEntity) {
    it[WelcomeScreenItemExtensionEntity.keyAttr] = JoinSessionEmptyStateItem.key()
    it[WelcomeScreenItemExtensionEntity.itemAttr] = JoinSessionEmptyStateItem
  }
}

// Locks the input while [body] runs; a failure's message is shown under the input.
private fun join(
  connectingState: StateCell<Boolean>,
  errorState: StateCell<String?>,
  pluginScope: PluginScope,
  body: suspend CoroutineScope.(onConnect: (String?) -> Unit) -> Unit,
) {
  // The flag is set synchronously before the launch, so isEnabled already reads false before the
  // coroutine starts.
  connectingState.update { true }
  pluginScope.launch {
    // The flag drops only when the body calls this callback; passing null clears the error, and a
    // string becomes the message shown.
    body { error ->
      connectingState.update { false }
      errorState.update { error }
    }
  }
}

/**
 * The text is trimmed before use, so input "  abc  " is sent as "abc".
 */
private fun connect(
  connectingState: StateCell<Boolean>,
  inputState: StateCell<TextInputData>,
  errorState: StateCell<String?>,
  pluginScope: PluginScope,
  window: WindowEntity,
) = join(connectingState, errorState, pluginScope) { reconnectToJoinSession(window, inputState.value.text.trim(), it) }

/**
 * Unlike connect, the raw untrimmed text is passed, and the window comes after it in the argument
 * list.
 */
private fun connectWithLocalShip(
  inputState: StateCell<TextInputData>,
  errorState: StateCell<String?>,
  pluginScope: PluginScope,
  connectingState: StateCell<Boolean>,
  window: WindowEntity,
) = join(connectingState, errorState, pluginScope) { connectToJoinSession(inputState.value.text, window, it) }
