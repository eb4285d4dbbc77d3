/*
 * Declares the dock's dialogs and what they share. This includes the interface that shows the
 * license and ship-descriptor problem dialogs, the results a dock window can end with, and an
 * owner tag each window puts into its focus data. It also holds the ids of the window actions.
 * Each request class pairs a descriptor or API versions with a deferred that the dialog completes.
 */
package fleet.supervisor.impl.dockui

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId

import kotlinx.coroutines.CompletableDeferred

import noria.model.ActionId
import noria.model.DataKey
import noria.ui.core.FocusDataScope

interface DockUi {
  suspend fun showLicenseAgreement(): Boolean
  suspend fun processUnverifiedShipDescriptor(shipDescriptor: ShipDescriptor): Boolean
  suspend fun handleExpiredShipDescriptor(shipId: ShipId, shipDescriptor: ShipDescriptor)
  suspend fun handleIncompatibleShipDescriptor(shipId: ShipId, currentApiVersion: String, requiredApiVersion: String)
}

/**
 * INITIAL means nobody has answered yet; licenseFlow completes its deferred with the first other
 * value.
 */
enum class DockWindowResult { INITIAL, PROCEED, OK, CANCEL, Exit, Confirm }

enum class DockActionOwner {
  LicenseAgreementWindow, VerificationFailedDialog, ShipExpiredWindow, IncompatibleShipDialog;

  /**
   * Puts this owner into the focus data under key, so the window's focus data names which dialog
   * it belongs to.
   */
  fun provideData(data: FocusDataScope) = data.put(key, this)

  companion object {
    val key = DataKey<DockActionOwner>("dockActionOwner")
  }
}

enum class DockActionId(val id: ActionId) {
  Exit(ActionId("dock.exit")),
  FocusNextControl(ActionId("dock.focus.next")),
  FocusPreviousControl(ActionId("dock.focus.previous")),
  ConfirmDialog(ActionId("dock.confirm.dialog")),
}

// Requests keep identity equality, so two requests for one descriptor stay two entries of a set.
class UnverifiedShip(val shipDescriptor: ShipDescriptor, completableDeferred: CompletableDeferred<DockWindowResult>) {
  val deferred = completableDeferred
}

class ExpiredShip(val shipDescriptor: ShipDescriptor, completableDeferred: CompletableDeferred<Unit>) {
  val deferred = completableDeferred
}

class IncompatibleShip(val currentApiVersion: String, val requiredApiVersion: String, completableDeferred: CompletableDeferred<Unit>) {
  val deferred = completableDeferred
}
