/*
 * Maps the connections page's new-connection action to its action id.
 */
package fleet.supervisor.impl.welcomescreen.connections

import noria.model.ActionId

enum class ConnectionActionId(val id: ActionId) {
  NewConnection(ActionId("connections.new.connection")),
}
