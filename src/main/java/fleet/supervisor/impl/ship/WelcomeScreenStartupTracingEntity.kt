/*
 * Declares an entity that ties a welcome-screen window to the reason its ship started and to a
 * count of running ships.
 */
package fleet.supervisor.impl.ship

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.frontend.layout.WindowEntity
import kotlinx.serialization.builtins.serializer

// Why a welcome-screen window was opened and how many ships ran then.
data class WelcomeScreenStartupTracingEntity(override val eid: EID) : Entity {
  val openReason: LocalWorkspaceParams.ShipStartReason by openReasonAttr
  val runningShipsCount: Int by runningShipsCountAttr

  companion object : EntityType<WelcomeScreenStartupTracingEntity>(WelcomeScreenStartupTracingEntity::class, ::WelcomeScreenStartupTracingEntity) {
    /**
     * The UNIQUE window reference allows at most one tracing entity per window. The entity exposes
     * no delegated property for it.
     */
    val windowAttr = requiredRef<WindowEntity>("window", RefFlags.UNIQUE)
    /**
     * openReason is transient, while runningShipsCount below is a serialized Int value.
     */
    val openReasonAttr = requiredTransient<LocalWorkspaceParams.ShipStartReason>("openReason")
    val runningShipsCountAttr = requiredValue("runningShipsCount", Int.serializer())
  }
}
