/*
 * Turns each suspend call into an on-screen request and waits for the user's answer. Every method
 * builds a request object around a fresh CompletableDeferred, adds it to one of four sets held in
 * MutableStateFlows, suspends on await until the view completes the deferred, then removes the
 * object. withDockUi passes the same flow instances to the view, so these sets are the only state
 * the calling coroutines and the view share. The two Boolean methods map the view's
 * DockWindowResult to true only for PROCEED, while the two Unit methods just wait for the view to
 * finish.
 */
package fleet.supervisor.impl.dockui

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.supervisor.impl.dockui.licensing.LicenceAgreement

import kotlinx.collections.immutable.PersistentSet
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// Each request is shown by dockUiRoot while it is in its set and waits until the view completes it.
internal class DockUiImpl(
  private val licenseAgreements: MutableStateFlow<PersistentSet<LicenceAgreement>>,
  private val unverifiedShips: MutableStateFlow<PersistentSet<UnverifiedShip>>,
  private val expiredShips: MutableStateFlow<PersistentSet<ExpiredShip>>,
  private val incompatibleShips: MutableStateFlow<PersistentSet<IncompatibleShip>>
) : DockUi {
  override suspend fun showLicenseAgreement(): Boolean {
    // A deferred made per call means completing this entry resumes only this caller, even when
    // several requests are pending at once.
    val completableDeferred = CompletableDeferred<DockWindowResult>()
    val licenceAgreement = LicenceAgreement(
      completableDeferred = completableDeferred,
    )
    // update retries its lambda if another coroutine changed the set meanwhile, so concurrent
    // calls adding to or removing from the same set don't overwrite each other.
    licenseAgreements.update { it.add(licenceAgreement) }
    val result = completableDeferred.await()
    licenseAgreements.update { it.remove(licenceAgreement) }
    // Any other result from the view, such as a decline, yields false.
    return result == DockWindowResult.PROCEED
  }

  override suspend fun processUnverifiedShipDescriptor(shipDescriptor: ShipDescriptor): Boolean {
    val completableDeferred = CompletableDeferred<DockWindowResult>()
    val unverifiedShip = UnverifiedShip(
      shipDescriptor = shipDescriptor,
      completableDeferred = completableDeferred,
    )
    unverifiedShips.update { it.add(unverifiedShip) }
    val result = completableDeferred.await()
    unverifiedShips.update { it.remove(unverifiedShip) }
    return result == DockWindowResult.PROCEED
  }

  override suspend fun handleExpiredShipDescriptor(shipId: ShipId, shipDescriptor: ShipDescriptor) {
    val completableDeferred = CompletableDeferred<Unit>()
    val expiredShip = ExpiredShip(
      shipDescriptor = shipDescriptor,
      completableDeferred = completableDeferred,
    )
    expiredShips.update { it.add(expiredShip) }
    // The Unit deferred carries no answer; it only signals that the user has dismissed the
    // expired-ship view.
    completableDeferred.await()
    expiredShips.update { it.remove(expiredShip) }
  }

  override suspend fun handleIncompatibleShipDescriptor(shipId: ShipId,
                                                        currentApiVersion: String,
                                                        requiredApiVersion: String) {
    val completableDeferred = CompletableDeferred<Unit>()
    val incompatibleShip = IncompatibleShip(
      currentApiVersion = currentApiVersion,
      requiredApiVersion = requiredApiVersion,
      completableDeferred = completableDeferred
    )
    incompatibleShips.update { it.add(incompatibleShip) }
    // Resumes once the incompatible-ship view completes the deferred, and the entry is removed
    // only after that.
    completableDeferred.await()
    incompatibleShips.update { it.remove(incompatibleShip) }
  }
}
