/*
 * Shows the clone-from-git detail pane: a fixed header, then the body rendered by the
 * welcome-screen item registered under the git key, placed in a focus group.
 */
package fleet.supervisor.impl.welcomescreen.workspaces.clonefromgit

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.jetbrains.rhizomedb.entity
import fleet.compose.foundation.defaultFocusOnEnter
import fleet.dock.connectors.CommonWelcomeScreenItemKeys
import fleet.supervisor.api.WelcomeScreenItem
import fleet.supervisor.api.WelcomeScreenItemExtensionEntity
import fleet.supervisor.api.components.WelcomeScreenDetailTitle
import fleet.supervisor.api.components.WelcomeScreenDetailView
import noria.NoriaContext
import noria.remember
import noria.ui.core.boundary

@Composable
internal fun NoriaContext.CloneFromGit(modifier: Modifier = Modifier) {
  boundary {
    // If no entity or item exists for the git key, this is null and the pane shows only the
    // header.
    val item: WelcomeScreenItem? =
      entity(WelcomeScreenItemExtensionEntity.keyAttr, CommonWelcomeScreenItemKeys.git)?.item

    val focusRequester = remember { FocusRequester() }

    WelcomeScreenDetailView(modifier = modifier.defaultFocusOnEnter(focusRequester)) {
      WelcomeScreenDetailTitle {
        CloneFromGitHeader()
      }

      item?.let {
        // Attaching the shared requester makes this Box the target of defaultFocusOnEnter on the
        // detail view.
        Box(modifier = Modifier.focusGroup().focusRequester(focusRequester), propagateMinConstraints = true) {
          with(item) {
            renderDetail(emptyMap())
          }
        }
      }
    }
  }
}
