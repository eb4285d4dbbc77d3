/*
 * Shows a dock window when a remote workspace fails verification, letting the user close it or, in
 * some cases, connect anyway. The buttons write a result into a state cell that is also passed to
 * dockWindow. The composable reads that cell, so a click triggers recomposition, and any result
 * other than INITIAL completes the ship's deferred with that decision. The details pane lists the
 * ship's version, signature and metadata in an editor view.
 */
package fleet.supervisor.impl.dockui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Button
import fleet.compose.theme.components.DangerousButton
import fleet.compose.theme.components.UiText
import fleet.preferences.isFleetDevMode
import fleet.preferences.isFleetInternalDefaultValue

import noria.NoriaContext
import noria.StateCell
import noria.state
import noria.ui.components.localConfirmationActionFocusRequester
import noria.ui.components.scroll
import noria.ui.components.editor.EditorState
import noria.ui.components.editor.simpleEditorView
import noria.ui.events.HandlerScope
import noria.ui.withModifier
import noria.windowManagement.api.Size

@Composable
fun NoriaContext.verificationFailedView(
    unverifiedShip: UnverifiedShip,
) {
    val windowResultState = state { DockWindowResult.INITIAL }
    // Reading the cell here subscribes this composition to it, so CANCEL or PROCEED from a button
    // reaches the deferred on the next pass.
    when (val windowResult = windowResultState.read()) {
        DockWindowResult.INITIAL -> {}
        else -> {
            unverifiedShip.deferred.complete(windowResult)
        }
    }
    dockWindow(
        title = "Fleet Verification Failed",
        initialSize = Size(520f, 500f),
        actionOwner = DockActionOwner.VerificationFailedDialog,
        dockWindowResult = windowResultState,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            isDetached = true,
        ) {
            // A null signature means the workspace is unsigned; a non-null signature that still
            // failed verification gets the vendor message.
            if (unverifiedShip.shipDescriptor.signature == null) {
                UiText("Remote workspace is unsigned and might be malicious")
            } else {
                UiText("Remote workspace is not signed by Example Vendor")
            }
            Spacer(Modifier.height(12.dp))
            // Weight 1 gives the scrollable details whatever height is left after the headline,
            // spacers and button row.
            withModifier(Modifier.weight(1f)) {
                scroll {
                    // Built inside state so the editor text is created once rather than on every
                    // recomposition.
                    val state = state {
                        unverifiedShipEditorState(unverifiedShip)
                    }
                    simpleEditorView(state)
                }
            }
            Spacer(Modifier.height(20.dp))
            Row {
                Spacer(Modifier.weight(1f))
                Button(text = "Close", onClick = closeClickAction(windowResultState))
                Spacer(Modifier.width(12.dp))
                // Outside dev or internal mode, a signed ship that failed verification can only be
                // closed.
                if (isFleetDevMode || isFleetInternalDefaultValue || unverifiedShip.shipDescriptor.signature == null) {
                    // The focus requester is attached only when the local one is present, so the
                    // dangerous action can receive confirmation focus.
                    DangerousButton(
                        Modifier.letIfNotNull(localConfirmationActionFocusRequester.current, Modifier::focusRequester),
                        "Connect Anyway",
                        onClick = connectAnywayAction(windowResultState)
                    )
                }
            }
        }
    }
}

/**
 * Both handlers update the same cell that dockWindow and the deferred completion read.
 */
private fun closeClickAction(cell: StateCell<DockWindowResult>): HandlerScope.() -> Unit = { cell.update { DockWindowResult.CANCEL } }

private fun connectAnywayAction(cell: StateCell<DockWindowResult>): HandlerScope.() -> Unit = { cell.update { DockWindowResult.PROCEED } }

// The details under the headline: what the ship says about itself.
private fun unverifiedShipEditorState(unverifiedShip: UnverifiedShip): EditorState = with(unverifiedShip.shipDescriptor) {
    // For example, version 1.2, no signature and meta {a=b} gives "Version: 1.2", "Signature:
    // none", "a: b" on separate lines.
    EditorState((listOf("Version: $version", "Signature: ${signature ?: "none"}") + meta.map { (key, value) -> "$key: $value" }).joinToString("\n"))
}

/**
 * Applies f with the value only when it is non-null; otherwise returns the receiver unchanged.
 */
private fun <T, A : Any> T.letIfNotNull(value: A?, f: (T, A) -> T): T = if (value != null) f(this, value) else this
