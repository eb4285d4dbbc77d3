// Stand-in of the host platform's UI toolkit: reading resources bundled with the frontend (the classpath).
package frontend.icons

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import noria.ui.ResourceReader

/** Reads [name] from the classpath root; null when there is no such resource. */
class FrontendResourceReader : ResourceReader {
  override suspend fun read(name: String): ByteArray? = withContext(Dispatchers.IO) {
    FrontendResourceReader::class.java.classLoader.getResourceAsStream(name.removePrefix("/"))?.use { it.readBytes() }
  }
}
