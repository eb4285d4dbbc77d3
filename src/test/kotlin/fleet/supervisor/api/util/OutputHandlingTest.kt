/*
 * Checks processLauncherOutput, which reads launcher output line by line: lines starting with ###
 * carry JSON messages and other lines are plain output. A connection message ends the read with
 * success. When the output ends without one, the error messages and plain lines make up the
 * failure. Download messages drive a BackendProgressEntity.
 */
package fleet.supervisor.api.util

import fleet.api.BackendProgressState
import fleet.kernel.resetStore
import fleet.supervisor.impl.output.BackendProgressEntity
import fleet.util.Either
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

class OutputHandlingTest {
  @BeforeTest
  fun reset() = resetStore()

  @Test
  fun `the first connection message wins while downloads show their progress until the end`() = runBlocking {
    val launcher = flow {
      emit("starting")
      emit("""###{"type":"download_started","artifact":"ship","size":200}""")
      emit("""###{"type":"download_progress","artifact":"ship","downloaded":50}""")
      emit("### not a message")
      emit("""###{"type":"connection","host":"localhost","port":5000,"secret":"s"}""")
      // This second connection is never taken, and the flow then suspends forever, so
      // processLauncherOutput must return on the first connection instead of waiting for the flow
      // to end.
      emit("""###{"type":"connection","host":"localhost","port":6000,"secret":null}""")
      awaitCancellation()
    }
    assertEquals(Either.value(LauncherSuccess("localhost", 5000, "s")), processLauncherOutput(launcher))
    val progress = BackendProgressEntity.all().single().progress
    // The started message gives size 200 and the progress message gives 50 downloaded, so the
    // ratio is 50 / 200 = 0.25. The state is FINISHED by the time the result returns, even though
    // the download stopped short.
    assertEquals("Downloading ship" to 0.25, progress.title to progress.completedRatio)
    assertEquals(BackendProgressState.FINISHED, progress.state)
  }

  @Test
  fun `without connection details the launcher fails with its errors and plain output`() = runBlocking {
    val launcher = flowOf("hello", """###{"type":"error","msg":"no runtime found"}""", "bye")
    // Error messages keep only their msg text, and the plain lines keep their order with the
    // message line left out.
    assertEquals(Either.error(LauncherFailure(listOf("no runtime found"), listOf("hello", "bye"))), processLauncherOutput(launcher))
  }
}
