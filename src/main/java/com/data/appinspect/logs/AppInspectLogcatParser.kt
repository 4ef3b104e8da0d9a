package com.data.appinspect.logs

/**
 * Parses one line of `logcat -v threadtime` output.
 *
 * The tag may contain spaces (it is matched lazily up to the `":"` before the
 * message), and the level is a single `VDIWEAF` letter. Anything that does not
 * match the `MM-DD HH:MM:SS.mmm` threadtime shape is treated as a continuation
 * line of the previous record (e.g. a wrapped multi-line message) so it is
 * still visible rather than dropped.
 *
 * Stateful only in its sequence counter; not thread-safe on its own.
 */
class AppInspectLogcatParser(
    private val maxMessageLength: Int = DEFAULT_MAX_MESSAGE_LENGTH,
    initialSequence: Long = 0L
) {
    private var nextSequence: Long = initialSequence

    /**
     * Parses [line] into an [AppInspectLogLine], returning [AppInspectLogLine.Ignored]
     * for blank lines and logcat buffer-separator banners.
     */
    fun parse(line: String): AppInspectLogLine {
        // Banners such as "--------- beginning of main" carry no record.
        if (line.isBlank() || line.startsWith(BUFFER_SEPARATOR_PREFIX)) {
            return AppInspectLogLine.Ignored
        }

        val match = THREADTIME_REGEX.find(line)
        if (match == null) {
            // Only trailing whitespace is trimmed, so a wrapped line keeps its indentation.
            return AppInspectLogLine.Continuation(line.trimEnd())
        }

        // The regex group is exactly one letter from the set, so [0] always exists.
        val level = AppInspectLogLevel.fromLetter(match.groupValues[LEVEL_GROUP][0])
        if (level == null) {
            // A record-shaped line whose level letter is unknown is unusual; keep it visible.
            return AppInspectLogLine.Continuation(line.trimEnd())
        }

        val entry = AppInspectLogEntry(
            sequence = nextSequence++,
            timestamp = match.groupValues[TIMESTAMP_GROUP],
            processId = match.groupValues[PID_GROUP].toIntOrNull() ?: 0,
            threadId = match.groupValues[TID_GROUP].toIntOrNull() ?: 0,
            level = level,
            tag = match.groupValues[TAG_GROUP].trim().ifEmpty { UNTAGGED },
            message = truncateToLimit(match.groupValues[MESSAGE_GROUP].trimEnd())
        )
        return AppInspectLogLine.Record(entry)
    }

    private fun truncateToLimit(value: String): String = if (value.length <= maxMessageLength) {
        value
    } else {
        // The result is maxMessageLength characters plus the suffix, e.g. 8000 + 13.
        value.substring(0, maxMessageLength) + TRUNCATION_SUFFIX
    }

    companion object {
        const val DEFAULT_MAX_MESSAGE_LENGTH = 8_000
        const val UNTAGGED = "(no tag)"
        const val TRUNCATION_SUFFIX = "… [truncated]"

        private const val BUFFER_SEPARATOR_PREFIX = "---------"

        private const val TIMESTAMP_GROUP = 1
        private const val PID_GROUP = 2
        private const val TID_GROUP = 3
        private const val LEVEL_GROUP = 4
        private const val TAG_GROUP = 5
        private const val MESSAGE_GROUP = 6

        // threadtime: "12-08 14:26:09.404 18421 18421 D ActivityManager: Killing ..."
        private val THREADTIME_REGEX = Regex(
            pattern = """^(\d{2}-\d{2} \d{2}:\d{2}:\d{2}\.\d{3})\s+(\d+)\s+(\d+)\s+([VDIWEAF])\s+(.*?)\s*:\s?(.*)$"""
        )
    }
}
