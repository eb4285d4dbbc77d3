/*
 * Renders the screen for editing a host's connection parameters, with a header that shows the host
 * title and, when allowed, a back button. The form appears only when the host view model has both
 * a supervisor and an edit-connection renderer. The stored host parameters are deserialized with
 * the supervisor's serializer and passed to that renderer. On submit, the new parameters are
 * serialized with the same serializer, written to the host entity asynchronously, and then a Back
 * action runs.
 */
package fleet.supervisor.impl.welcomescreen.connections.editconnection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import fleet.compose.foundation.defaultFocusOnEnter
import fleet.compose.theme.components.GhostButton
import fleet.compose.theme.layout.outset
import fleet.frontend.LocalPluginScope
import fleet.frontend.icons.IconKeys
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.components.HeaderTitle
import fleet.supervisor.api.components.WelcomeScreenDetailTitle
import fleet.supervisor.api.components.WelcomeScreenDetailView
import fleet.supervisor.impl.welcomescreen.host.HostViewModel
import fleet.util.openmap.SerializedValue
import noria.NoriaContext
import noria.model.CommonTrigger
import noria.model.performAction
import noria.ui.components.hoverScrollBarThickness
import noria.ui.components.scroll
import noria.ui.core.ActionContextCollector
import noria.ui.core.ScrollDirection
import noria.ui.core.actionContextCollector
import noria.ui.core.boundary

@Composable
fun NoriaContext.EditConnection(
  hostViewModel: HostViewModel,
  canGoBack: Boolean,
  modifier: Modifier = Modifier
) {
  boundary {
    // The same focus requester is also attached to the renderer's content below, so the view's
    // default focus on enter and the edit form share one target.
    val focusedModifier = modifier.defaultFocusOnEnter(hostViewModel.contentFocusRequester)
    WelcomeScreenDetailView(focusedModifier) {
      WelcomeScreenDetailTitle {
        EditConnectionHeader(hostViewModel, canGoBack)
      }
      val supervisor = hostViewModel.supervisor?.supervisor
      val editConnectionRenderer = hostViewModel.supervisor?.renderer?.editConnectionRenderer
      // If either value is null, only the title is shown and nothing can be edited.
      if (editConnectionRenderer != null && supervisor != null) {
        scroll(
          direction = ScrollDirection.VERTICAL,
          modifier = Modifier.outset(hoverScrollBarThickness())
        ) {
          val host = hostViewModel.host
          val hostParams = host.hostParams.get(supervisor.hostParamsSerializer)
          val pluginScope = LocalPluginScope.current
          // Remembered so that recomposition keeps the same collector, which is the one attached
          // to the renderer's modifier. The Back action therefore runs with the context gathered
          // from the form.
          val collector = remember { ActionContextCollector() }

          editConnectionRenderer(
            hostParams,
            Modifier.actionContextCollector(collector)
              .focusRequester(hostViewModel.contentFocusRequester)
              .padding(start = hoverScrollBarThickness(), end = hoverScrollBarThickness(), bottom = 8.dp)
          ) { newParams ->
            // Store the edited parameters on the host, then navigate back
            val newHostParams =
              SerializedValue.fromDeserializedValue(newParams, supervisor.hostParamsSerializer)
            // The write is only scheduled here, so Back is performed without waiting for it to
            // finish.
            pluginScope.changeAsync {
              host[ShipHostEntity.hostParams] = newHostParams
            }
            performAction(collector.collectActionContext(), CommonTrigger.Back)
          }
        }
      }
    }
  }
}

@Composable
fun NoriaContext.EditConnectionHeader(
  hostViewModel: HostViewModel,
  canGoBack: Boolean,
  modifier: Modifier = Modifier
) {
  boundary {
    Row(
      modifier = modifier,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Without back navigation, the row holds only the title, which takes all remaining width
      // through weight 1.
      if (canGoBack) {
        GhostButton(icon = IconKeys.arrowLeft, onClick = { trigger(CommonTrigger.Back) })
      }
      HeaderTitle("Editing ${hostViewModel.title}", modifier = Modifier.weight(1f))
    }
  }
}
