// Stand-in of the host platform: run flags, off unless a run sets the system property.
package fleet.preferences

val isFleetDevMode: Boolean get() = System.getProperty("fleet.dev.mode").toBoolean()

val isFleetInternalDefaultValue: Boolean get() = System.getProperty("fleet.internal.mode").toBoolean()
