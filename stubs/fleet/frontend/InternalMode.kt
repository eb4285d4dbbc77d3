// Stand-in of the host platform: whether the frontend runs in internal mode (off unless a run switches it on).
package fleet.frontend

import fleet.preferences.isFleetInternalDefaultValue

fun isInternalMode(): Boolean = isFleetInternalDefaultValue
