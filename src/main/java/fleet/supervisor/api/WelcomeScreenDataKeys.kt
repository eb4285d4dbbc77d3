/*
 * Names the data key under which a welcome-screen element provides its ship host.
 */
package fleet.supervisor.api

import noria.model.DataKey

object WelcomeScreenDataKeys {
  val ShipHost = DataKey<ShipHostEntity>("welcome-screen-ship-host")
}
