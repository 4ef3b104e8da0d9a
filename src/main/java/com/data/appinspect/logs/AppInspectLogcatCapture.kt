package com.data.appinspect.logs

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicLong

/**
 * Streams this process's `logcat` into an [AppInspectLogBuffer].
 *
 * [start] tries `--pid` first and falls back to commands without it, filtering
 * records by pid in-process; [stop] destroys the child.
 *
 * @param processFactory launches the given command line.
 */
class AppInspectLogcatCapture(
    bufferSize: Int = AppInspectLogBuffer.DEFAULT_CAPACITY,
    private val backlogLines: Int = DEFAULT_BACKLOG_LINES,
    private val maxMessageLength: Int = AppInspectLogcatParser.DEFAULT_MAX_MESSAGE_LENGTH,
    private val processId: Int = android.os.Process.myPid(),
    private val processFactory: (List<String>) -> Process = { command ->
        ProcessBuilder(command).start()
    }
) {

    /**
     * Captured records, oldest first. Read-only here; clear via [clear], which
     * also bumps [revision].
     */
    val buffer: AppInspectLogBuffer = AppInspectLogBuffer(bufferSize)

    private val revisionCounter = AtomicLong(0L)
    @Volatile private var currentStatus: AppInspectLogcatStatus = AppInspectLogcatStatus.Idle
    @Volatile private var isRunning: Boolean = false
    @Volatile private var activeProcess: Process? = null
    @Volatile private var readerThread: Thread? = null

    /** Current lifecycle state, safe to read from any thread. */
    fun status(): AppInspectLogcatStatus = currentStatus

    /**
     * A monotonically increasing counter that bumps whenever the captured
     * content changes (a record or continuation is appended, the status flips,
     * or the log is cleared).
     */
    fun revision(): Long = revisionCounter.get()

    /** Begins capture if it is not already running. Idempotent. */
    @Synchronized
    fun start() {
        if (isRunning) return
        isRunning = true
        currentStatus = AppInspectLogcatStatus.Starting
        bumpRevision()
        // Assigned before the thread starts so the new thread's first isCurrentReader() check sees
        // itself as current.
        readerThread = Thread(::runCaptureLoop, "AppInspect-Logcat").apply {
            // A daemon thread does not keep the JVM alive if capture is never stopped.
            isDaemon = true
            priority = Thread.MIN_PRIORITY + 1
        }
        readerThread?.start()
    }

    /** Stops capture and destroys the underlying `logcat` process. Idempotent. */
    @Synchronized
    fun stop() {
        if (!isRunning) return
        isRunning = false
        // destroy() closes the child's streams, which unblocks a readLine() waiting in the reader.
        // A failure here must not skip the state reset below.
        runCatching { activeProcess?.destroy() }
        activeProcess = null
        // Wake the reader thread so it can exit.
        readerThread?.interrupt()
        readerThread = null
        currentStatus = AppInspectLogcatStatus.Idle
        bumpRevision()
    }

    /** Discards all captured records and bumps [revision]. */
    fun clear() {
        buffer.clear()
        bumpRevision()
    }

    // Any thrown error becomes an outcome with zero accepted lines, so the loop moves on to the
    // next command.
    private fun runCaptureLoop() {
        val parser = AppInspectLogcatParser(maxMessageLength = maxMessageLength)
        var lastFailureReason = "logcat could not be started on this device."

        for (command in candidateCommands()) {
            // A stop() between commands ends the loop without touching status, which stop()
            // already set to Idle.
            if (!isCurrentReader()) break

            val outcome = runCatching { streamCommand(command, parser) }
                .getOrElse { error -> CommandOutcome(acceptedLines = 0, failureReason = error.message ?: error.javaClass.simpleName) }

            // A stop() during streaming is not a failure; don't fall back or mark Unavailable.
            if (!isCurrentReader()) break

            // Only a command that produced zero accepted lines falls through to the next, less
            // specific one.
            if (outcome.acceptedLines > 0) {
                // The stream ran and its lines were captured; it ending is a status change,
                // not a reason to try a fallback.
                currentStatus = AppInspectLogcatStatus.Ended
                bumpRevision()
                return
            }
            outcome.failureReason?.let { lastFailureReason = it }
        }

        // A stale reader from before stop()/start() must not overwrite the newer reader's status.
        if (isCurrentReader()) {
            currentStatus = AppInspectLogcatStatus.Unavailable(lastFailureReason)
            bumpRevision()
        }
    }

    /**
     * Runs one `logcat` command to completion and returns how many records it
     * contributed for this process. Blocks until the stream ends or [stop].
     */
    private fun streamCommand(command: LogcatCommand, parser: AppInspectLogcatParser): CommandOutcome {
        val process = processFactory(command.arguments)
        // Under the lock, so stop() either destroys this process or this reader sees it stopped.
        synchronized(this) { if (isCurrentReader()) activeProcess = process }
        var acceptedLines = 0
        var lastRecordAccepted = false

        // stderr is read before destroy(), which closes the process's streams.
        val failureReason = try {
            BufferedReader(InputStreamReader(process.inputStream), READ_BUFFER_CHARS).use { reader ->
                while (isCurrentReader()) {
                    val line = reader.readLine() ?: break
                    when (val parsed = parser.parse(line)) {
                        is AppInspectLogLine.Record -> {
                            val entry = parsed.entry
                            // With in-process filtering, only records whose parsed pid equals
                            // processId are kept. A pid that failed to parse is 0 and is rejected.
                            val accepted = !command.filtersPidInProcess || entry.processId == processId
                            // Continuation lines follow the last record's verdict, so wrapped
                            // lines from other processes are dropped too.
                            lastRecordAccepted = accepted
                            if (accepted) {
                                buffer.add(entry)
                                acceptedLines++
                                if (acceptedLines == 1) {
                                    // Streaming is reported on the first kept record, not on
                                    // launch, so a command that prints nothing never shows as
                                    // Streaming.
                                    currentStatus = AppInspectLogcatStatus.Streaming(command.label)
                                }
                                bumpRevision()
                            }
                        }
                        is AppInspectLogLine.Continuation -> if (lastRecordAccepted) {
                            if (buffer.appendToLast(parsed.text, maxMessageLength)) bumpRevision()
                        }
                        AppInspectLogLine.Ignored -> Unit
                    }
                }
            }
            // stderr is consulted only when nothing was kept; the finally block's destroy() would
            // close it.
            if (acceptedLines == 0) readFailureReason(process, command) else null
        } finally {
            runCatching { process.destroy() }
            // Identity check so a newer reader's process is not cleared.
            synchronized(this) { if (activeProcess === process) activeProcess = null }
        }

        return CommandOutcome(acceptedLines, failureReason)
    }

    private fun readFailureReason(process: Process, command: LogcatCommand): String {
        val stderr = runCatching {
            BufferedReader(InputStreamReader(process.errorStream)).useLines { lines ->
                lines.firstOrNull { it.isNotBlank() }
            }
        }.getOrNull()?.trim()

        // A blank or unreadable stderr falls back to a message naming the command and pid.
        return stderr?.takeIf { it.isNotEmpty() }
            ?: "`${command.label}` produced no readable output for pid $processId."
    }

    private fun candidateCommands(): List<LogcatCommand> {
        // Clamped to the buffer's range, e.g. 1000 with a capacity of 500 gives "-T 500", and a
        // negative value gives "-T 0".
        val backlog = backlogLines.coerceIn(0, buffer.capacity).toString()
        return listOf(
            LogcatCommand(
                arguments = listOf("logcat", "-v", "threadtime", "-T", backlog, "--pid=$processId"),
                filtersPidInProcess = false
            ),
            LogcatCommand(
                arguments = listOf("logcat", "-v", "threadtime", "-T", backlog),
                filtersPidInProcess = true
            ),
            LogcatCommand(
                arguments = listOf("logcat", "-v", "threadtime"),
                filtersPidInProcess = true
            )
        )
    }

    /** False once [stop] ran for this reader thread, even if [start] has begun a new one. */
    private fun isCurrentReader(): Boolean = isRunning && readerThread === Thread.currentThread()

    private fun bumpRevision() {
        revisionCounter.incrementAndGet()
    }

    private data class LogcatCommand(
        val arguments: List<String>,
        val filtersPidInProcess: Boolean
    ) {
        /**
         * Full command line, e.g. "logcat -v threadtime -T 1000".
         */
        val label: String get() = arguments.joinToString(" ")
    }

    private data class CommandOutcome(
        val acceptedLines: Int,
        val failureReason: String?
    )

    companion object {
        const val DEFAULT_BACKLOG_LINES = 1000
        private const val READ_BUFFER_CHARS = 32 * 1024
    }
}
