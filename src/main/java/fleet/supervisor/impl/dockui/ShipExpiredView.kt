/*
 * Shows a dock window for expired ships: a header-height spacer above an empty horizontal split,
 * with an alert dialog overlaid on top. The dialog's message is built from the first ship's build
 * and expiration metadata. The dialog callback and dockWindow share one result cell. When a dialog
 * action moves that cell off INITIAL, the next composition completes every ship's deferred.
 */
package fleet.supervisor.impl.dockui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.ui.root.LocalWindowHeaderHeight
import kotlinx.collections.immutable.PersistentSet
import noria.NoriaContext
import noria.state
import noria.ui.components.AlertDialogAction
import noria.ui.components.alertDialog
import noria.ui.components.split.SplitDirection
import noria.ui.components.split.SplitPart
import noria.ui.components.split.StretchPolicy
import noria.ui.components.split.splitView
import noria.ui.layout.MainOverlayHost
import noria.ui.layout.overlay
import noria.ui.withModifier
import noria.windowManagement.api.Size
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Composable
fun NoriaContext.expiredShipView(expiredShips: PersistentSet<ExpiredShip>) {
  // The state cell keeps its value across recompositions and starts as INITIAL, so the ships are
  // released only after a result is written.
  val windowResultCell = state { DockWindowResult.INITIAL }
  val windowResult = windowResultCell.read()
  if (windowResult != DockWindowResult.INITIAL) {
    // Once the window has a result, release everyone waiting on the expired ships.
    expiredShips.forEach { it.deferred.complete(Unit) }
  }
  dockWindow("",
             Size(1280f, 800f),
             DockActionOwner.ShipExpiredWindow,
             windowResultCell,
             withCustomTitleBar = true) {
    Box(propagateMinConstraints = true) {
      Column(Modifier.fillMaxWidth(), propagateMinConstraints = true) {
        // Because the window draws its own title bar, this spacer reserves the header's height in
        // the primary background colour.
        Spacer(Modifier
                 .background(theme.get(ThemeKeys.backgroundPrimary))
                 .height(LocalWindowHeaderHeight.current)
        )
        withModifier(Modifier.weight(1f)) {
          // The first part keeps 300dp as the window resizes and never shrinks below 200dp.
          splitView(SplitDirection.HORIZONTAL,
                    StretchPolicy.PartPreserve(part = SplitPart.FIRST,
                                               size = 300.dp,
                                               minSize = 200.dp)) {
            firstChild {
            }
          }
        }
      }
      // Tell how long a build stays valid when the ship descriptor carries both dates.
      val message = expiredShips.firstOrNull()?.shipDescriptor?.let {
        // Both values are read as strings of epoch seconds; if either is missing or not numeric,
        // the null result falls back to the generic message.
        val buildDateEpochSeconds = (it.meta["buildDate"] as String?)?.toLongOrNull()
        val expirationDateEpochSeconds = (it.meta["expirationDate"] as String?)?.toLongOrNull()
        // The span is truncated to whole days: 7,776,000 seconds gives 90 days, and 90.5 days also
        // shows as 90.
        if (buildDateEpochSeconds != null && expirationDateEpochSeconds != null) {
          "Each Fleet Preview version is only valid for ${(expirationDateEpochSeconds - buildDateEpochSeconds).toDuration(DurationUnit.SECONDS).inWholeDays} days, please update to the newer version."
        }
        else {
          null
        }
      } ?: "Fleet Preview version is expired, please update to the newer version."
      Box(Modifier.overlay(MainOverlayHost) {
        withModifier(Modifier.matchParentSize()) {
          alertDialog(
            "Fleet Version Expired",
            message,
            null,
            { action ->
              windowResultCell.update {
                // Only Confirm yields OK; any other action, including Close, yields CANCEL.
                if (action is AlertDialogAction.Confirm) DockWindowResult.OK else DockWindowResult.CANCEL
              }
            },
            actions = arrayOf(
              AlertDialogAction.Confirm("Update Fleet"),
              AlertDialogAction.Cancel("Close")))
        }
      })
    }
  }
}
