/*
 * Shows the license agreement in a dock window and reports the user's answer through a deferred.
 * licenseFlow loads the agreement markup from resources once, parses it into a node tree and shows
 * it above Decline and Accept buttons. LicenseAgreementContent draws that tree recursively, with
 * one column for each element.
 */
package fleet.supervisor.impl.dockui.licensing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Button
import fleet.compose.theme.components.PrimaryButton
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.localResourceReader
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.supervisor.impl.dockui.DockActionOwner
import fleet.supervisor.impl.dockui.DockWindowResult
import fleet.supervisor.impl.dockui.dockWindow
import fleet.supervisor.impl.dockui.licensing.parser.Node
import fleet.supervisor.impl.dockui.licensing.parser.parseAgreement

import kotlinx.coroutines.CompletableDeferred

import noria.NoriaContext
import noria.state
import noria.ui.withModifier
import noria.windowManagement.api.Size

/**
 * Holds the deferred that the caller awaits and that licenseFlow completes.
 */
internal class LicenceAgreement(completableDeferred: CompletableDeferred<DockWindowResult>) {
  val deferred = completableDeferred
}

/**
 * Only Accept gives PROCEED; Decline, the window's Exit and Confirm, and closing the window decline.
 */
@Composable
internal fun NoriaContext.licenseFlow(licenceAgreement: LicenceAgreement) {
  // Starts unanswered; the buttons and the window's actions and close request move it to another
  // value.
  val windowResultState = state { DockWindowResult.INITIAL }
  val windowResult = windowResultState.read()
  // This runs on every recomposition after an answer. CompletableDeferred.complete does nothing
  // once completed, so the caller gets the first answer.
  if (windowResult != DockWindowResult.INITIAL) {
    licenceAgreement.deferred.complete(windowResult)
  }
  val agreementState = state<Node.ParentNode?> { null }
  val resourceReader = localResourceReader.current
  LaunchedEffect(Unit) {
    // A missing resource leaves the agreement null, so the content area stays empty and Accept
    // stays disabled.
    val markup = resourceReader.read("fleet/supervisor/license-agreement.xml")?.decodeToString()
    agreementState.update { markup?.let(::parseAgreement) }
  }
  // A 640 by 560 window whose Exit action, Confirm action and close request also write
  // windowResultState.
  dockWindow("License Agreement", Size(640f, 560f), DockActionOwner.LicenseAgreementWindow, windowResultState) {
    Column(Modifier.fillMaxWidth().padding(20.dp)) {
      // The agreement takes the column's leftover height, which keeps the button row at the
      // bottom.
      withModifier(Modifier.weight(1f)) {
        // LicenseAgreementContentScroll returns a function that is applied at once to this
        // context.
        agreementState.read()?.let { LicenseAgreementContentScroll(it)(this) }
      }
      Spacer(Modifier.height(20.dp))
      Row {
        // Pushes both buttons to the right edge.
        Spacer(Modifier.weight(1f))
        Button(text = "Decline", onClick = { windowResultState.update { DockWindowResult.CANCEL } })
        Spacer(Modifier.width(12.dp))
        // Nothing to accept until the agreement has been read.
        PrimaryButton(text = "Accept", enabled = agreementState.read() != null, onClick = { windowResultState.update { DockWindowResult.PROCEED } })
      }
    }
  }
}

/**
 * Text under an `h1` element is a heading, any other text a paragraph; nested elements become nested columns.
 */
@Composable
internal fun NoriaContext.LicenseAgreementContent(contentRoot: Node.ParentNode) {
  // Children are spaced 12 dp apart, and each nested element gets its own column with the same
  // spacing.
  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    // Only the direct parent's tag picks a text's style, so text inside an element nested within
    // an h1 is shown as a paragraph.
    contentRoot.children.forEach { node ->
      when (node) {
        is Node.ParentNode -> LicenseAgreementContent(contentRoot = node)
        is Node.Text -> UiText(node.text,
                               style = if (contentRoot.tag == "h1") TextStyleKeys.header5SemiBold else TextStyleKeys.defaultMultiline,
                               paragraphStyle = NoriaParagraphStyle.Multiline)
      }
    }
  }
}
