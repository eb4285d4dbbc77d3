// Stand-in of the host platform: loggers writing to standard error.
package fleet.util.logging

import kotlin.reflect.KClass

class KLogger(val name: String) {
  val isDebugEnabled: Boolean get() = System.getProperty("fleet.log.debug") == "true"
  val isErrorEnabled: Boolean get() = true

  private fun log(level: String, msg: String, t: Throwable? = null) {
    System.err.println("[$level] $name: $msg")
    t?.printStackTrace()
  }

  fun debug(msg: () -> String) { if (isDebugEnabled) log("DEBUG", msg()) }
  fun info(msg: String) = log("INFO", msg)
  fun info(msg: () -> String) = log("INFO", msg())
  fun warn(msg: String) = log("WARN", msg)
  fun warn(msg: () -> String) = log("WARN", msg())
  fun warn(t: Throwable) = log("WARN", t.toString(), t)
  fun error(t: Throwable, msg: String) = log("ERROR", msg, t)
  fun error(t: Throwable, msg: () -> String) = log("ERROR", msg(), t)
}

object KLoggers {
  fun logger(kClass: KClass<*>): KLogger = KLogger(kClass.qualifiedName ?: kClass.toString())
}

inline fun <reified T : Any> logger(): KLogger = KLoggers.logger(T::class)
