// Stand-in of the host platform: the storage that durable frontend entities belong to.
package fleet.frontend.core

import fleet.kernel.StorageKey

val frontendDbStorageKey: StorageKey = StorageKey("frontend")
