/*
 * Declares an entity holding one HandleScope as a transient attribute. HostViewModel reaches it
 * through single() to run work in that scope.
 */
package fleet.supervisor.impl.ship

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.util.async.HandleScope

// The supervisor ship's scope, in which host connections are started.
data class SupervisorScopeEntity(override val eid: EID) : Entity {
  val handleScope: HandleScope by handleScopeAttr

  companion object : EntityType<SupervisorScopeEntity>(SupervisorScopeEntity::class, ::SupervisorScopeEntity) {
    val handleScopeAttr = requiredTransient<HandleScope>("handleScope")
  }
}
