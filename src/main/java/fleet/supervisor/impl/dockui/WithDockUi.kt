/*
 * Runs a caller's body with a DockUi while a render loop draws the dock's windows. withDockUi
 * creates four empty request sets, reads the kernel, loads the theme and font paths, then calls
 * withRenderLoopAndFrameClock with two lambdas: the composition and the body. The body gets a
 * DockUiImpl over the same flows that dockUiRoot collects, so each request DockUiImpl adds becomes
 * a window on the next recomposition. The window then disappears when the request is completed and
 * removed. Theme, fonts, kernel, analytics and drag-and-drop state are provided to the views as
 * composition locals.
 */
package fleet.supervisor.impl.dockui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.noriaCollectAsState

import fleet.api.WorkspaceId
import fleet.compose.foundation.text.FontResources
import fleet.compose.foundation.text.localFontResources
import fleet.compose.theme.Theme
import fleet.compose.theme.localAnalytics
import fleet.compose.theme.localPreferredRenderingApi
import fleet.compose.theme.localResourceReader
import fleet.compose.theme.localTheme
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.SelectedThemeState
import fleet.dock.connectors.CommonDockPathKeys
import fleet.dock.connectors.supervisorShipId
import fleet.frontend.fus.FleetWorkspaceAnalytics
import fleet.frontend.theme.loadStartupNoriaTheme
import fleet.frontend.ui.db.withKernel
import fleet.kernel.transactor
import fleet.reporting.fus.api.FusApi
import fleet.reporting.shared.tracing.spannedScope
import fleet.supervisor.impl.dockui.licensing.LicenceAgreement
import fleet.supervisor.impl.dockui.licensing.licenseFlow
import fleet.themes.DefaultTheme
import fleet.util.logging.KLogger
import fleet.util.logging.logger

import frontend.icons.FrontendResourceReader

import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentHashSetOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import noria.NoriaContext
import noria.impl.enterScope
import noria.impl.exitScope
import noria.state
import noria.ui.input.pointer.DragAndDropTransferState
import noria.ui.input.pointer.localDragAndDropTransferState
import noria.ui.loop.withRenderLoopAndFrameClock

/**
 * Returns whatever withRenderLoopAndFrameClock yields, typed as the body's result T, inside a
 * tracing span named withDockUi.
 */
internal suspend fun <T> withDockUi(fusApi: FusApi, defaultTheme: DefaultTheme, preferredRenderingApi: String?, body: suspend CoroutineScope.(DockUi) -> T): T {
  return spannedScope("withDockUi") {
    // Every set starts empty, so no dock window shows until a DockUiImpl method adds a request.
    val licenseAgreements = MutableStateFlow(persistentHashSetOf<LicenceAgreement>())
    val unverifiedShips = MutableStateFlow(persistentHashSetOf<UnverifiedShip>())
    val expiredShips = MutableStateFlow(persistentHashSetOf<ExpiredShip>())
    val incompatibleShips = MutableStateFlow(persistentHashSetOf<IncompatibleShip>())

    // The kernel is read here, in the caller's context, and handed to the composition through
    // withKernel.
    val kernel = transactor()
    val selectedThemeState = SelectedThemeState.fromContext()
    // The theme is resolved once, from global storage, the selected theme state and the given
    // default, and is passed to dockUiRoot as a fixed value.
    val noriaTheme = spannedScope("loadDockUiNoriaTheme") {
      loadStartupNoriaTheme(
        globalStorage = LocalStorage.fromContext().global,
        preferredTheme = selectedThemeState,
        defaultTheme = defaultTheme
      )
    }

    // If the distribution has no font paths entry, a warning is logged and an empty list is used,
    // so the UI still starts.
    val fontPaths = DockPaths.fromContext().let { paths ->
      paths.getPath(CommonDockPathKeys.fontPaths) ?: run {
        logger.warn { "No fonts in distribution" }
        emptyList()
      }
    }
    withRenderLoopAndFrameClock({
      val fontResources = FontResources(fontPaths, FrontendResourceReader())
      CompositionLocalProvider(
        localPreferredRenderingApi provides preferredRenderingApi,
        localFontResources provides fontResources,
      ) {
        withKernel(kernel) {
          dockUiRoot(fusApi, noriaTheme, licenseAgreements, unverifiedShips, expiredShips, incompatibleShips)
        }
      }
    }, {
      // The body receives the mutable flows, while dockUiRoot takes three of them only as
      // read-only StateFlow.
      body(DockUiImpl(licenseAgreements, unverifiedShips, expiredShips, incompatibleShips))
    })
  }
}

@Composable
private fun NoriaContext.dockUiRoot(fusApi: FusApi,
                                    theme: Theme,
                                    licenseAgreements: StateFlow<PersistentSet<LicenceAgreement>>,
                                    unverifiedShips: StateFlow<PersistentSet<UnverifiedShip>>,
                                    expiredShips: MutableStateFlow<PersistentSet<ExpiredShip>>,
                                    incompatibleShips: StateFlow<PersistentSet<IncompatibleShip>>) {
  // The factory's DragAndDropTransferState is kept in state and provided to the dock views as
  // localDragAndDropTransferState.
  val dragAndDropTransferState = state {
    dragAndDropTransferStateFactory()
  }
  CompositionLocalProvider(
    localTheme provides theme,
    localResourceReader provides FrontendResourceReader(),
    localAnalytics provides FleetWorkspaceAnalytics(fusApi, WorkspaceId.fromString(supervisorShipId.id)),
    localDragAndDropTransferState provides dragAndDropTransferState,
  ) {
    // Each collected set recomposes the root whenever DockUiImpl adds or removes a request.
    val licenses by licenseAgreements.noriaCollectAsState()
    val unverifiedShips by unverifiedShips.noriaCollectAsState()
    val incompatibleShips by incompatibleShips.noriaCollectAsState()
    val expiredShips by expiredShips.noriaCollectAsState()

    // Each pending license or ship gets its own view, while all expired ships share one view.
    // A scope per request, so the answer given in one window never passes on to the next request.
    licenses.forEach {
      // The scope is keyed by the request object itself; when noriaState is null the view is
      // composed with no scope of its own.
      noriaState?.enterScope(it)
      licenseFlow(licenceAgreement = it)
      noriaState?.exitScope()
    }
    unverifiedShips.forEach {
      noriaState?.enterScope(it)
      verificationFailedView(unverifiedShip = it)
      noriaState?.exitScope()
    }
    incompatibleShips.forEach {
      noriaState?.enterScope(it)
      incompatibleShipView(incompatibleShip = it)
      noriaState?.exitScope()
    }
    // The whole set goes to one view, and nothing is drawn for expired ships while the set is
    // empty.
    if (expiredShips.isNotEmpty()) {
      expiredShipView(expiredShips)
    }
  }
}

/**
 * Created only on first use, which here is the missing-fonts warning.
 */
private val logger: KLogger by lazy { logger<DockUi>() }

private fun dragAndDropTransferStateFactory() = DragAndDropTransferState()
