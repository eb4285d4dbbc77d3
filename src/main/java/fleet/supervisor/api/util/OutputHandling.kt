package fleet.supervisor.api.util

import fleet.supervisor.impl.output.ArtifactProgressBar
import fleet.supervisor.impl.output.ProtocolMessage
import fleet.util.Either
import fleet.util.async.catching
import fleet.util.async.withCoroutineScope
import fleet.util.logging.KLoggers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.produceIn
import kotlinx.serialization.json.Json

private val logger = KLoggers.logger(OutputHandling::class)

/**
 * Processes stdout output from the launcher and extracts the WebSocket connection info from it.
 * 
 * This function reads the launcher's stdout line by line, parsing structured messages that start
 * with "###" prefix. It extracts WebSocket connection details, tracks download progress,
 * and collects any error messages. The function returns
 * an Either containing either LauncherSuccess with connection details or LauncherFailure with
 * collected errors and output.
 */
suspend fun processLauncherOutput(stdout: Flow<String>): Either<LauncherSuccess, LauncherFailure> {
  val MSG_PREFIX = "###"
  val progressBars = mutableMapOf<String, ArtifactProgressBar>()
  val output = mutableListOf<String>()
  val errors = mutableListOf<String>()
  return withCoroutineScope { scope ->
    try {
      for (line in stdout.produceIn(scope)) {
        if (line.startsWith(MSG_PREFIX)) {
          // A prefixed line that fails to parse is only logged. It goes to neither errors nor
          // output.
          catching {
                parseMessage(line, MSG_PREFIX)
              }
              .onSuccess { msg ->
                logger.debug { "Got message from launcher: $msg" }
                when (msg) {
                  is ProtocolMessage.WSConnectionDetails -> {
                    // The first connection-details message ends processing and wins. Lines after
                    // it are not read, and earlier errors are discarded.
                    return@withCoroutineScope Either.value(
                        LauncherSuccess(msg.host, msg.port, msg.secret)
                    )
                  }
                  is ProtocolMessage.AbstractDownloadProgress ->
                      catching { msg.processEvent(progressBars) }
                          .onFailure { e ->
                            logger.error(e) { "Error while handling line: $line" }
                          }
                  is ProtocolMessage.ErrorEvent -> {
                    errors.add(msg.msg)
                  }
                }
              }
              .onFailure { de ->
                logger.error(de) { "Input contains $MSG_PREFIX, but was not handled: $line" }
              }
        } else {
          output += line
        }
      }
    } finally {
      // Runs on success, on end of input and on exceptions, so every progress bar that was started
      // gets finished.
      progressBars.values.forEach { it.finish() }
    }

    // Reached only if the stream ends without connection details. The error list may be empty.
    Either.error(LauncherFailure(errors, output))
  }
}

data class LauncherSuccess(val host: String, val port: Int, val secret: String?)

data class LauncherFailure(val errors: List<String>, val output: List<String>)

private object OutputHandling

private fun parseMessage(line: String, prefix: String): ProtocolMessage =
  Json.decodeFromString(ProtocolMessage.serializer(), line.removePrefix(prefix))
