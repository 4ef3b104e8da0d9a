/*
 * Runs AppInspectLogcatCapture under Robolectric with the host pid fixed, covering a default run
 * that reaches Ended, a fallback after the `--pid` command fails, Unavailable reporting, and a
 * stop/start race between readers. Each test calls start(), polls status or buffer size through
 * awaitUntil, then compares captured messages with ownMessages. Custom process factories replace
 * the command with shell scripts: failing writes its message to stderr and exits 1, and heldOpen
 * runs the command and then keeps the process alive.
 */
package com.data.appinspect.logs

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowProcess

/** Runs the capture as a host app does; `logcat` is stubs/logcat reading the device log in LOGCAT_FILE. */
@RunWith(RobolectricTestRunner::class)
class AppInspectLogcatCaptureTest {

    /**
     * The second message spans two lines, so a continuation line is expected to be merged into its
     * record with a newline.
     */
    private val ownMessages = listOf("capture started", "request failed\njava.io.IOException: timeout", "done")

    @Before
    fun setHostPid() {
        // This pid appears in the expected `--pid=4242` command label in
        // stopThenStartLeavesOnlyTheNewReader.
        ShadowProcess.setPid(4242)
    }

    private fun awaitUntil(condition: () -> Boolean) {
        // Polls every 10 ms for at most 10 s and returns quietly on timeout, so a condition that
        // never holds shows up as the next assertion failing.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    private fun AppInspectLogcatCapture.awaitSettled(): AppInspectLogcatStatus {
        // Waits for any status other than Starting or Streaming, so the terminal status is read
        // once reading has finished.
        awaitUntil { status() != AppInspectLogcatStatus.Starting && status() !is AppInspectLogcatStatus.Streaming }
        return status()
    }

    private fun failing(message: String): Process =
        ProcessBuilder("sh", "-c", "echo '$message' >&2; exit 1").start()

    private fun heldOpen(command: List<String>): Process =
        ProcessBuilder(listOf("sh", "-c", "\"$@\" && exec sleep 60", "sh") + command).start()

    @Test
    fun defaultCaptureStreamsThisProcessLogUntilItEnds() {
        val capture = AppInspectLogcatCapture()
        capture.start()
        assertEquals(AppInspectLogcatStatus.Ended, capture.awaitSettled())
        assertEquals(ownMessages, capture.buffer.snapshot().map { it.message })
        val revision = capture.revision()
        // Capturing entries must have moved the revision away from 0.
        assertNotEquals(0L, revision)

        capture.stop()
        assertEquals(AppInspectLogcatStatus.Idle, capture.status())
        capture.clear()
        assertEquals(0, capture.buffer.size())
        // stop() and clear() together are expected to raise the revision by exactly 2.
        assertEquals(revision + 2, capture.revision())
    }

    @Test
    fun fallsBackToFilteringByPidInProcess() {
        // Without --pid the stream is held open after the device log, as a real logcat's is.
        val capture = AppInspectLogcatCapture(processFactory = { command ->
            if (command.any { it.startsWith("--pid=") }) failing("logcat: unknown option --pid")
            else heldOpen(command)
        })
        capture.start()
        awaitUntil { capture.buffer.size() == 3 }
        // The label has no --pid, yet only this process's messages are buffered, so the fallback
        // command's output was filtered by pid in process.
        assertEquals(AppInspectLogcatStatus.Streaming("logcat -v threadtime -T 1000"), capture.status())
        assertEquals(ownMessages, capture.buffer.snapshot().map { it.message })
        capture.stop()
        assertEquals(AppInspectLogcatStatus.Idle, capture.status())
    }

    @Test
    fun reportsUnavailableWithTheReason() {
        // Non-zero exit: the stderr text becomes the Unavailable reason.
        val refused = AppInspectLogcatCapture(processFactory = { failing("logcat: permission denied") })
        refused.start()
        assertEquals(AppInspectLogcatStatus.Unavailable("logcat: permission denied"), refused.awaitSettled())

        // A factory that throws: the exception message becomes the reason.
        val missing = AppInspectLogcatCapture(processFactory = { throw IOException("Cannot run program \"logcat\"") })
        missing.start()
        assertEquals(AppInspectLogcatStatus.Unavailable("Cannot run program \"logcat\""), missing.awaitSettled())
    }

    @Test
    fun stopThenStartLeavesOnlyTheNewReader() {
        // The first reader is still launching its `--pid` command when stop() and start() run.
        val launching = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Set on the first factory call only; every later call goes to heldOpen and is recorded
        // for cleanup.
        var firstReader: Thread? = null
        val held = mutableListOf<Process>()
        val capture = AppInspectLogcatCapture(processFactory = { command ->
            if (firstReader == null) {
                firstReader = Thread.currentThread()
                launching.countDown()
                // Spins, not await(): stop() interrupts this thread, which a real process launch would not notice.
                while (release.count > 0) Thread.yield()
                // Once released, the stale reader sees its `--pid` command fail, as it would on a
                // logcat without that option.
                failing("logcat: unknown option --pid")
            } else heldOpen(command).also { synchronized(held) { held += it } }
        })
        try {
            capture.start()
            // Guarantees stop() and start() run while the first reader is still inside the
            // factory.
            launching.await()
            capture.stop()
            capture.start()
            awaitUntil { capture.buffer.size() == 3 }
            release.countDown()
            // The stale reader must finish within 10 s, and the status must still show the new
            // reader's `--pid` command, so its late failure neither overwrote the status nor
            // started a fallback.
            firstReader!!.join(10_000)
            assertFalse(firstReader!!.isAlive)
            assertEquals(AppInspectLogcatStatus.Streaming("logcat -v threadtime -T 1000 --pid=4242"), capture.status())
            assertEquals(ownMessages, capture.buffer.snapshot().map { it.message })
            capture.stop()
            // stop() must end the held-open process; waitFor returns true only if it exited within
            // the 10 s.
            assertTrue(held.single().waitFor(10, TimeUnit.SECONDS))
        } finally {
            // Destroys held processes even after a failed assertion, so `sleep 60` does not
            // outlive the test.
            synchronized(held) { held.forEach { it.destroy() } }
        }
    }
}
