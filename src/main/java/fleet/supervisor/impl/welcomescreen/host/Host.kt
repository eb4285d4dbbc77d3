/*
 * Converts ship hosts to welcome-screen item keys and back, and runs a worker that keeps one
 * welcome-screen extension entity for each host whose supervisor has a renderer. The worker
 * watches every ShipHostEntity and skips hosts that produce no key. For the rest it creates or
 * reuses the extension entity stored under that key, and deletes it when the host is disposed.
 */
package fleet.supervisor.impl.welcomescreen.host

import androidx.compose.ui.Modifier
import com.jetbrains.rhizomedb.entity
import fleet.dock.connectors.WelcomeScreenItemKey
import fleet.kernel.change
import fleet.kernel.onDispose
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.Rete
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.mapNotNull
import fleet.supervisor.api.ShipHostEntity
import fleet.supervisor.api.SupervisorKey
import fleet.supervisor.api.WelcomeScreenDataKeys
import fleet.supervisor.api.WelcomeScreenItemExtensionEntity
import fleet.supervisor.impl.ship.ShipHostSupervisorEntity
import noria.ui.core.focusData

internal fun Modifier.hostFocusDataModifier(viewModel: HostViewModel): Modifier =
  focusData { put(WelcomeScreenDataKeys.ShipHost, viewModel.host) }

/**
 * Returns null when no supervisor entity matches the host's supervisor key or that supervisor has
 * no renderer, so such hosts get no welcome-screen item.
 */
internal fun ShipHostEntity.toWelcomeScreenItemKey(): WelcomeScreenItemKey.Host? {
  val welcomeScreenItemKey = WelcomeScreenItemKey.Host(
    hostId = hostId,
    supervisorKey = supervisorKey.key,
  )

  val supervisorEntity = entity(ShipHostSupervisorEntity.keyAttr, supervisorKey)
  if (supervisorEntity?.renderer == null) {
    return null
  }
  return welcomeScreenItemKey
}

internal fun WelcomeScreenItemKey.Host.toShipHostEntity(): ShipHostEntity? {
  // Searches the hosts that share the supervisor key and returns the first one with a matching
  // hostId, or null.
  return ShipHostEntity.bySupervisorKey(SupervisorKey(supervisorKey)).find { shipHost ->
    shipHost.hostId == this.hostId
  }
}

internal fun ContributionScope.hostEmptyStateItem() {
  trackShipHostsWorker()
}

private fun ContributionScope.trackShipHostsWorker() {
  worker("Track Ship Host for Welcome Screen") {
    each(ShipHostEntity).mapNotNull { shipHostEntity ->
      val key = shipHostEntity.toWelcomeScreenItemKey()
      key?.let {
        key to shipHostEntity
      }
    }.launchOnEach { (welcomeScreenItemKey, shipHostEntity) ->
      val welcomeScreenItem = change {
        // Looking up by key first means a repeated launch for the same host reuses the existing
        // entity instead of adding a duplicate.
        val entity = entity(WelcomeScreenItemExtensionEntity.keyAttr, welcomeScreenItemKey)
        if(entity == null) {
          new(WelcomeScreenItemExtensionEntity) {
            this[WelcomeScreenItemExtensionEntity.keyAttr] = welcomeScreenItemKey
            this[WelcomeScreenItemExtensionEntity.itemAttr] = HostEmptyStateItem(welcomeScreenItemKey)
          }
        } else {
          entity
        }
      }
      // Remove the welcome screen item once the host entity goes away
      shipHostEntity.onDispose(coroutineContext[Rete]!!) {
        // The deletion is scheduled asynchronously in the contributor scope and removes the entity
        // that was found or created above.
        contributorScope.changeAsync {
          delete(welcomeScreenItem)
        }
      }
    }
  }
}
