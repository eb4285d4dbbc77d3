/*
 * Actions for the connection list. Editing pushes the edit screen only for hosts whose supervisor
 * allows edits. The test-failure toggle either deletes the host's failure or creates one.
 */
package fleet.supervisor.impl.welcomescreen.connections.existingconnections

import com.jetbrains.rhizomedb.ChangeScope

import fleet.supervisor.impl.ship.ShipHostFailureEntity
import fleet.supervisor.impl.welcomescreen.connections.ConnectionsNavigationPath
import fleet.supervisor.impl.welcomescreen.connections.ConnectionsViewModel
import fleet.supervisor.impl.welcomescreen.host.HostViewModel

internal fun editConnectionDynamic(hostViewModel: HostViewModel, viewModel: ConnectionsViewModel) {
  if (hostViewModel.canBeEdited) {
    viewModel.navigationStack.push(ConnectionsNavigationPath.EditConnection(hostViewModel))
  }
}

internal fun ChangeScope.simulateTestFailure(isFailed: Boolean, viewModel: HostViewModel) {
  // The flag gives the host's current state: a failed host has its failure deleted, and a failed
  // host with no failure entity is left as it is.
  if (isFailed) {
    viewModel.failure?.let(::delete)
  }
  else {
    // Because the host reference is UNIQUE, creating a second failure for a host that already has
    // one conflicts with it.
    new(ShipHostFailureEntity) {
      set(ShipHostFailureEntity.host, viewModel.host)
      set(ShipHostFailureEntity.reason, "Test failure")
      set(ShipHostFailureEntity.description, "Simulated from the connection menu")
    }
  }
}
