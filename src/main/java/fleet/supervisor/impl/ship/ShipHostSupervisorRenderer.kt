/*
 * Holds the display data and callbacks for one kind of supervised host, with host type H and
 * parameters P, including optional form renderers that report results through onValidate.
 */
package fleet.supervisor.impl.ship

import androidx.compose.ui.Modifier
import fleet.compose.theme.ThemeKey
import fleet.supervisor.api.ShipHostSupervisorPriority
import noria.ClosureContext
import noria.NoriaContext

/**
 * The new-connection form returns both a host and its parameters, while the edit form receives
 * existing parameters and returns only updated parameters.
 */
data class ShipHostSupervisorRenderer<H, P>(
  val name: String,
  val icon: ThemeKey<String>,
  val priority: ShipHostSupervisorPriority,
  val hostDisplayNameRenderer: (H, P) -> String,
  val shortHostDisplayNameRenderer: (H, P) -> String,
  val newConnectionRenderer: (NoriaContext.(Modifier, onValidate: ClosureContext.(H, P) -> Unit) -> Unit)?,
  val editConnectionRenderer: (NoriaContext.(P, Modifier, onValidate: ClosureContext.(P) -> Unit) -> Unit)?,
)
