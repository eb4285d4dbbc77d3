/*
 * Builds the welcome screen's main column and the host pane's Open… action. emptyTabsColumnContent
 * lays out an optional recruit banner above a row holding the sidebar and a detail pane. Both are
 * driven by WelcomeScreenViewModel: choosing a sidebar item updates the view model, and the
 * selected item's renderDetail draws the detail pane using the view model's external params. The
 * action works on whichever host the ShipHost data key supplies from the focused component.
 */
package fleet.supervisor.impl.welcomescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fleet.dock.connectors.WelcomeScreenItemKey
import fleet.frontend.actions.windowEntity
import fleet.kernel.plugins.ContributionScope
import fleet.reporting.fus.api.EventId1
import fleet.supervisor.api.WelcomeScreenDataKeys
import fleet.supervisor.api.components.welcomeScreenDetailSpacing
import fleet.supervisor.impl.welcomescreen.banner.BannerState
import fleet.supervisor.impl.welcomescreen.banner.RecruitBanner
import fleet.supervisor.impl.welcomescreen.host.HostViewModel
import fleet.supervisor.impl.welcomescreen.sidebar.SideBar
import kotlinx.coroutines.launch
import noria.NoriaContext
import noria.model.Action
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.buildAction
import noria.ui.components.list.ListItem
import noria.ui.core.FocusDataScope
import noria.ui.core.contextActions

object WelcomeScreenReports {
  /**
   * A usage event with one Int field, named other_recent_ships.
   */
  val welcomeShownEvent = EventId1<Int>("welcome.screen", "shown", "other_recent_ships")
}

// The empty state provides no focus data of its own.
internal val emptyStateFocusAction: FocusDataScope.() -> Unit = {}

// Open… of a host's pane: an open dialog on the host's file system; the picked folder opens on that host.
internal val ContributionScope.welcomeScreenAction: Action
  get() = buildAction(ActionId("welcome-screen-open-on-host"), "Open…") {
    shortcut(CommonTrigger.Open)
    // The action is available only where focus data supplies a ShipHost value.
    val shipHost = required(WelcomeScreenDataKeys.ShipHost)
    callback {
      val host = shipHost.value
      // The file system is non-null only while the host is connected and its supervisor can open
      // directories.
      val filesystem = HostViewModel(host).remoteFilesystem
      val connection = host.connection
      // If either the file system or the connection is missing, the action quietly does nothing.
      if (filesystem != null && connection != null) {
        // The window is read before launching, while the action context is still at hand.
        val window = actionContext.windowEntity
        // The dialog runs in the contributor's coroutine scope, so it continues after this
        // callback returns.
        contributorScope.launch { openWelcomeScreenDialog(window, filesystem, this@welcomeScreenAction, host, connection) }
      }
    }
  }

@Composable
fun NoriaContext.emptyTabsColumnContent(
  recruitBanner: BannerState,
  sideBarItems: List<ListItem<WelcomeScreenItemKey>>,
  viewModel: WelcomeScreenViewModel,
) {
  Spacer(Modifier.welcomeScreenTopInset())
  // The banner's context action closes it through BannerState; the banner shows only while
  // isVisible is true.
  if (recruitBanner.isVisible) {
    RecruitBanner(
      modifier = Modifier.contextActions(
        buildAction(id = WelcomeScreenActionId.CloseBanner.id, name = "Cancel", perform = { recruitBanner.close() })
      )
    )
  }
  Row(horizontalArrangement = Arrangement.spacedBy(welcomeScreenDetailSpacing)) {
    // Both confirming and selecting an item go through setCurrentSideBarItem. This navigates with
    // empty params, so params from an earlier external request are dropped.
    SideBar(
      items = sideBarItems,
      selection = viewModel.currentSideBarItem,
      onConfirm = { viewModel.setCurrentSideBarItem(it) },
      onSelect = { viewModel.setCurrentSideBarItem(it) },
    )
    // When no item is registered under the selected key, currentItem is null and the detail pane
    // stays empty.
    viewModel.currentItem?.let { item -> with(item) { renderDetail(viewModel.externalParams) } }
  }
}
