/*
 * Renders the header of the clone-from-Git pane as a row with a back arrow button followed by the
 * pane title, centred vertically and separated by an 8dp gap.
 */
package fleet.supervisor.impl.welcomescreen.workspaces.clonefromgit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.GhostButton
import fleet.frontend.icons.IconKeys
import fleet.supervisor.api.components.HeaderTitle

import noria.NoriaContext
import noria.model.CommonTrigger
import noria.ui.core.boundary

@Composable
fun NoriaContext.CloneFromGitHeader(modifier: Modifier = Modifier) {
  boundary {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      modifier = modifier,
    ) {
      // The arrow fires the generic Back trigger through the Noria context rather than changing
      // any navigation stack itself.
      GhostButton(icon = IconKeys.arrowLeft, onClick = { trigger(CommonTrigger.Back) })
      // The weight of 1f makes the title take all the width left after the button and the gap.
      HeaderTitle(
        text = "Clone from Git",
        modifier = Modifier.weight(1f)
      )
    }
  }
}
