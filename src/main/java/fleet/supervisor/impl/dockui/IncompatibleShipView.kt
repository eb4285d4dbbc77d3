/*
 * Shows a dock window containing an alert dialog that reports an incompatible remote workspace,
 * and stores the user's choice in a state cell. The dialog callback writes to that cell, and the
 * function reads it on each render, so the ship's deferred is completed only after a choice has
 * moved the value off INITIAL.
 */
package fleet.supervisor.impl.dockui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.state
import noria.ui.components.AlertDialogAction
import noria.ui.components.alertDialog
import noria.ui.layout.MainOverlayHost
import noria.ui.layout.overlay
import noria.ui.withModifier
import noria.windowManagement.api.Size

@Composable
fun NoriaContext.incompatibleShipView(incompatibleShip: IncompatibleShip) {
  // Starting at INITIAL keeps the deferred pending until the dialog reports an action.
  val windowResultCell = state { DockWindowResult.INITIAL }
  val windowResult = windowResultCell.read()
  // Once the dialog has produced a result, release whoever is waiting on this ship
  if (windowResult != DockWindowResult.INITIAL) {
    incompatibleShip.deferred.complete(Unit)
  }

  dockWindow("", Size(1280f, 800f), DockActionOwner.IncompatibleShipDialog, windowResultCell) {
    val text = "Remote workspace is incompatible with the current Fleet version. Please download a compatible version of Fleet."
    Box(Modifier.overlay(MainOverlayHost) {
      withModifier(Modifier.matchParentSize()) {
        alertDialog(
          "Can't connect to remote Fleet",
          text,
          null,
          { action ->
            windowResultCell.update {
              // Confirm ("Download") becomes OK; any other action, including Cancel ("Close"),
              // becomes CANCEL.
              if (action is AlertDialogAction.Confirm) DockWindowResult.OK else DockWindowResult.CANCEL
            }
          },
          arrayOf(
            AlertDialogAction.Confirm("Download"),
            AlertDialogAction.Cancel("Close")),
        )
      }
    })
  }
}
