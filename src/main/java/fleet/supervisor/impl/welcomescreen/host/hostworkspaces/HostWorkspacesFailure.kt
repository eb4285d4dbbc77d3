/*
 * Shows a host view model's failure as a dangerous banner with its reason, optional Reconnect and
 * Edit buttons and an optional selectable, scrollable description. The public composable builds
 * the button row and hands it to Banner; each private composable wraps its content in its own
 * boundary and reads only from the view model. Button clicks call back into the view model, with
 * reconnect taking the plugin scope captured during composition.
 */
package fleet.supervisor.impl.welcomescreen.host.hostworkspaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Button
import fleet.compose.theme.components.PrimaryButton
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.banner.Banner
import fleet.compose.theme.components.banner.BannerStyle
import fleet.compose.theme.theme
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.icons.IconKeys
import fleet.frontend.LocalPluginScope
import fleet.kernel.plugins.PluginScope
import fleet.supervisor.api.components.canBeConnected
import fleet.supervisor.impl.welcomescreen.host.HostViewModel

import noria.NoriaContext
import noria.ui.components.scroll
import noria.ui.core.boundary
import noria.ui.text.selection.NoriaSelectionContainer

@Composable
fun NoriaContext.HostWorkspacesFailure(
  viewModel: HostViewModel,
  modifier: Modifier = Modifier,
) {
  boundary {
    // The row content runs in the banner's RowScope; when neither flag holds, the banner gets an
    // empty button row.
    val buttons: @Composable RowScope.() -> Unit = {
      if (viewModel.canBeConnected) {
        HostReconnectButton(viewModel)
      }
      if (viewModel.canBeEdited) {
        HostEditButton(viewModel)
      }
    }

    // A null failure gives an empty reason text rather than hiding the banner.
    Banner(
      text = viewModel.failure?.reason ?: "",
      style = BannerStyle.DANGEROUS,
      modifier = modifier,
      icon = IconKeys.warningOutline,
      buttons = buttons,
    ) {
      // The description body is added only when the view model reports one, so the banner
      // otherwise shows just its text and buttons.
      if (viewModel.hasFailureDescription) {
        FailureDescription(viewModel)
      }
    }
  }
}

@Composable
private fun NoriaContext.HostEditButton(
  viewModel: HostViewModel,
  modifier: Modifier = Modifier,
) {
  boundary {
    Button(
      modifier = modifier,
      text = "Edit",
      onClick = { viewModel.edit() },
    )
  }
}

@Composable
private fun NoriaContext.HostReconnectButton(
  viewModel: HostViewModel,
  modifier: Modifier = Modifier,
) {
  boundary {
    // The composition local is read here, during composition, because the onClick lambda runs
    // later, outside any composable context where current could be read.
    val scope: PluginScope = LocalPluginScope.current
    // Whether the button is enabled comes from the host's own flag, while its visibility above
    // comes from the view model's.
    val canBeConnected = viewModel.host.canBeConnected
    PrimaryButton(
      modifier = modifier,
      text = "Reconnect",
      enabled = canBeConnected,
      onClick = { viewModel.reconnect(scope) },
    )
  }
}

@Composable
private fun NoriaContext.FailureDescription(viewModel: HostViewModel, modifier: Modifier = Modifier) {
  boundary {
    NoriaSelectionContainer(modifier = modifier) {
      // Capping the height at 240dp makes long descriptions scroll inside the banner instead of
      // stretching it.
      val failureDescriptionModifier = Modifier
        .fillMaxWidth()
        .heightIn(max = 240.dp)
        .background(
          theme[ThemeKeys.BannerSecondaryBackgroundError],
          shape = RoundedCornerShape(4.dp),
        )
      scroll(
        modifier = failureDescriptionModifier,
        contentPadding = PaddingValues(vertical = 2.dp),
      ) {
        // A null failure falls back to empty text; the Multiline code style keeps the
        // description's line breaks.
        UiText(
          viewModel.failure?.description ?: "",
          style = TextStyleKeys.Code,
          paragraphStyle = NoriaParagraphStyle.Multiline,
          modifier = Modifier.padding(8.dp),
        )
      }
    }
  }
}
