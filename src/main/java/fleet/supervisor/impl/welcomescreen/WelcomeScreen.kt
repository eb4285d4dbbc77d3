/*
 * Shows a welcome screen in place of the editor area whenever a window's main panel holds no tabs.
 * Otherwise it keeps the normal droppable panel. The empty state builds a sidebar list and creates
 * one view model for the lifetime of the composition. It then wires sidebar selection, external
 * navigation requests and a fallback to the default sidebar item into that view model. Telemetry
 * for startup timing and screen display runs alongside, and a version label sits in the bottom-end
 * corner.
 */
package fleet.supervisor.impl.welcomescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.entity
import fleet.common.currentWorkspace
import fleet.common.log
import fleet.common.plugins.currentShipVersion
import fleet.common.workspaceId
import fleet.compose.foundation.focusTraversalScope
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.dock.api.RecentShips
import fleet.dock.connectors.CommonWelcomeScreenItemKeys
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.WelcomeScreenItemKey
import fleet.dock.connectors.workspaceId
import fleet.frontend.LocalPluginScope
import fleet.frontend.actions.reportedActions
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.WindowLayoutEntity
import fleet.frontend.layout.layout
import fleet.frontend.reporting.PerformanceReports
import fleet.frontend.ui.layout.EmptyTabsDroppable
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.frontend.ui.layout.window.LocalWindowLayoutEntity
import fleet.frontend.ui.layout.window.dndDroppableWithBorder
import fleet.frontend.ui.layout.window.renderFleetWindowLayout
import fleet.frontend.ui.layout.window.windowContent
import fleet.frontend.ui.reporting.LaunchedOnFirstFrameFinished
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.collect
import fleet.kernel.rete.queryNotNull
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.impl.ship.WelcomeScreenStartupTracingEntity
import fleet.supervisor.impl.welcomescreen.banner.rememberRecruitBannerState
import fleet.supervisor.impl.welcomescreen.sidebar.HostListItem
import fleet.supervisor.impl.welcomescreen.sidebar.KeyListItem
import fleet.supervisor.impl.welcomescreen.sidebar.collaborationHeaderItem
import fleet.supervisor.impl.welcomescreen.sidebar.sectionSeparatorItem
import noria.ClosureContext
import noria.NoriaContext
import noria.model.buildAction
import noria.ui.components.list.ListItem
import noria.ui.core.boundary
import noria.ui.core.contextActions
import noria.ui.core.focusData

/**
 * Registers the welcome-screen action for reporting, and routes every window's content through
 * SupervisorWindowView together with that window's current layout.
 */
fun ContributionScope.welcomeScreen() {
  reportedActions(welcomeScreenAction)
  windowContent { window -> SupervisorWindowView(window, window.layout()) }
}

/**
 * Uninitialized windows never count as empty. Because all() is true on an empty collection, an
 * initialized main panel with no child groups also counts as empty.
 */
private val WindowEntity.isEmptyState: Boolean
  get() = initialized && layout().mainPanel.children.all { it.children.isEmpty() }

@Composable
fun NoriaContext.SupervisorWindowView(windowEntity: WindowEntity, windowLayoutEntity: WindowLayoutEntity) {
  renderFleetWindowLayout(
    windowEntity = windowEntity,
    windowLayoutEntity = windowLayoutEntity,
    editorDockArea = { showMainBorder, coordinates, mainPanel ->
      if (windowEntity.isEmptyState) {
        // The focus data lets emptyStateFocusAction target this view when focus is requested in an
        // empty window.
        WorkspaceEmptyState(
          Modifier.focusData { emptyStateFocusAction }
        )
      }
      else {
        dndDroppableWithBorder(
          showMainBorder = showMainBorder,
          coordinates = coordinates,
          panel = mainPanel,
        )
      }
    }
  )
}

@Composable
fun NoriaContext.WorkspaceEmptyState(
  modifier: Modifier = Modifier,
) {
  WelcomeScreenReporting()
  val windowLayoutEntity = LocalWindowLayoutEntity.current
  ReportWelcomeScreenShown()

  // The list cannot be empty, since the primary section is always two fixed items, so first() does
  // not throw. The view model captures that first item only once, when it is first remembered.
  val sideBarItems = sideBarListItems()
  val viewModel = remember {
    WelcomeScreenViewModel(defaultItem = sideBarItems.first().item)
  }

  CollectExternalNavigationRequests(viewModel)
  // Must see the same default item as the view model, so that a vanished selection falls back to
  // the top of the sidebar.
  KeepSideBarItemAlive(viewModel, defaultItem = sideBarItems.first().item)

  val recruitBanner = rememberRecruitBannerState()

  // Wrapping the content in the active tab group's droppable lets tabs be dropped onto the empty
  // screen. The select action installed on the modifier lets descendants that carry a sidebar key
  // change the view model's current item.
  EmptyTabsDroppable(
    tabGroup = windowLayoutEntity.mainPanel.active,
    modifier = modifier
      .background(theme[ThemeKeys.islandBackground])
      .focusTraversalScope()
      .selectSideBarItem(onSelect = { viewModel.setCurrentSideBarItem(it) }),
  ) {
    Column(
      modifier = Modifier
        .wrapContentWidth(Alignment.CenterHorizontally)
        .padding(8.dp)
        .width(IntrinsicSize.Max),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      emptyTabsColumnContent(
        recruitBanner = recruitBanner,
        sideBarItems = sideBarItems,
        viewModel = viewModel
      )
    }
    // Aligns the version label to the bottom-end corner, over the centered column.
    Box(contentAlignment = Alignment.BottomEnd) {
      PublicPreviewVersion()
    }
  }
}

@Composable
private fun NoriaContext.ReportWelcomeScreenShown() {
  // Reports only for windows that have a startup tracing entity whose open reason is New. The
  // report waits for the first finished frame and is sent once as a hot start, with the recorded
  // running-ship count.
  entity(WelcomeScreenStartupTracingEntity.windowAttr, LocalWindowEntity.current)?.let { tracing ->
    if (tracing.openReason == LocalWorkspaceParams.ShipStartReason.New) {
      LaunchedOnFirstFrameFinished {
        PerformanceReports.reportOnce(PerformanceReports.EventType.WelcomeScreenShown,
                                      startType = PerformanceReports.StartType.Hot,
                                      tracing.runningShipsCount)
      }
    }
  }
}

/**
 * The action can only run where the focus context provides a sidebar key, because required() makes
 * that key mandatory. Its callback forwards the key's value to onSelect.
 */
private fun Modifier.selectSideBarItem(onSelect: ClosureContext.(WelcomeScreenItemKey) -> Unit) = contextActions(
  buildAction(WelcomeScreenActionId.SelectSideBarItem.id, "Select Active Side Bar Item", builder = {
    val key = required(WelcomeScreenInternalDataKeys.sideBarKey)
    callback {
      onSelect(key.value)
    }
  }))


@Composable
private fun NoriaContext.KeepSideBarItemAlive(viewModel: WelcomeScreenViewModel, defaultItem: WelcomeScreenItemKey) {
  // Keyed on isItemExists, so the check reruns each time that flag changes. When the current item
  // no longer exists, the selection is reset to the default.
  LaunchedEffect(viewModel.isItemExists) {
    if (!viewModel.isItemExists) {
      viewModel.setCurrentSideBarItemExisted(defaultItem)
    }
  }
}

@Composable
private fun NoriaContext.CollectExternalNavigationRequests(viewModel: WelcomeScreenViewModel) {
  val windowEntity = LocalWindowEntity.current
  // Keyed on the window, so the query subscription is cancelled and restarted if the window
  // changes. queryNotNull drops null results before they reach the collector.
  LaunchedEffect(windowEntity) {
    queryNotNull { externalNavigationQuery(windowEntity) }.collect(collector = externalNavigationCollector(viewModel))
  }
}

/**
 * Acts as a fixed spacer: it ignores the measurable and constraints, places nothing, and reports
 * zero width and 32dp of height.
 */
fun Modifier.welcomeScreenTopInset(): Modifier = layout { _, _ ->
  val padding = 32.dp
  layout(0, padding.roundToPx()) { }
}

/**
 * With the current builders, both the primary and collaboration sections are non-empty, so the
 * separator is always added. For example, 2 primary items, 3 hosts, the separator and 2
 * collaboration items give 8 entries.
 */
fun sideBarListItems(): List<ListItem<WelcomeScreenItemKey>> = buildList {
  val sidebarPrimary = sideBarPrimarySectionItems()
  val sidebarConnections = sideBarConnectionItems()
  val sidebarCollaboration = sideBarCollaborationSectionItems()

  addAll(sidebarPrimary)
  addAll(sidebarConnections)

  // draw separator before if previous sections are not empty
  if ((sidebarPrimary.isNotEmpty() || sidebarConnections.isNotEmpty()) && sidebarCollaboration.isNotEmpty()) {
    add(sectionSeparatorItem)
  }

  addAll(sidebarCollaboration)
}

private fun sideBarPrimarySectionItems(): List<ListItem<WelcomeScreenItemKey>> =
  listOf(
    KeyListItem(WelcomeScreenItemKey.RecentWorkspaces),
    KeyListItem(WelcomeScreenItemKey.Connections),
  )

/**
 * Hosts are ordered by most recent use first. Hosts for which HostListItem yields null are dropped
 * before take(4), so up to four visible hosts remain even if some are skipped.
 */
private fun sideBarConnectionItems(): List<ListItem<WelcomeScreenItemKey>> =
  ShipHostEntity.all()
    .sortedByDescending { it.latestUseDate }
    .asSequence()
    .mapNotNull(::HostListItem)
    .take(4)
    .toList()

private fun sideBarCollaborationSectionItems(): List<ListItem<WelcomeScreenItemKey>> =
  listOf(
    collaborationHeaderItem,
    KeyListItem(CommonWelcomeScreenItemKeys.joinSession)
  )

@Composable
private fun NoriaContext.PublicPreviewVersion(modifier: Modifier = Modifier) {
  boundary {
    val versionText = "Public Preview Version ${currentShipVersion().version}"
    UiText(
      text = versionText,
      color = theme[ThemeKeys.textSecondary],
      style = TextStyleKeys.default,
      modifier = modifier
        .background(
          color = theme[ThemeKeys.islandBackground],
          shape = RoundedCornerShape(topStart = 8.dp, bottomEnd = 8.dp)
        )
        .padding(8.dp)
    )
  }
}

@Composable
private fun NoriaContext.WelcomeScreenReporting() {
  // Counts recent ships whose workspace differs from the current one. When there is no current
  // workspace the comparison is against null, so only entries whose own id is null are excluded.
  val recentsCount = RecentShips.fromContext(LocalPluginScope.current.coroutineContext).state.value.filterValues {
    it.shipState.workspaceId != currentWorkspace()?.workspaceId?.uid?.id
  }.size
  // Keyed on Unit, so the shown event is logged once per entry into composition. It uses the count
  // computed during that first composition, and there is nothing to undo on dispose.
  DisposableEffect(Unit) {
    WelcomeScreenReports.welcomeShownEvent.log(recentsCount)
    onDispose { }
  }
}
