package com.data.appinspect.logs

/**
 * Renders [entries] as a logcat-`threadtime`-style text blob preceded by a
 * short header block. This is the **share/export** representation.
 *
 * Each entry becomes one (possibly multi-line) `threadtime` record:
 * `TIMESTAMP  PID  TID L TAG: message`. A multi-line [AppInspectLogEntry.message]
 * renders its first physical line right after the prefix and every continuation
 * line on its own physical line, indented, so the whole message stays together.
 * Pure Kotlin (no `android.*` / `java.time`), so it is unit-testable on the JVM.
 */
public fun buildLogcatExport(
    entries: List<AppInspectLogEntry>,
    header: AppInspectLogExportHeader,
): String =
    buildString {
        appendLine("# AppInspect logcat export")
        appendLine("# Captured : ${header.capturedAtLabel}")
        appendLine("# Process  : ${header.packageName} (pid ${header.processId})")
        appendLine("# Entries  : ${entries.size}${header.filterSuffix()}")
        appendLine("# Redacted : ${if (header.isRedacted) "yes" else "no"}")
        // The line is left out entirely when nothing was evicted, rather than printing a zero.
        if (header.droppedCount > 0) {
            appendLine("# Dropped  : ${header.droppedCount} older entries evicted by the ring buffer")
        }
        // A blank line separates the header block from the records.
        appendLine()
        for (entry in entries) {
            appendLine(entry.toThreadTimeLine())
        }
    }

/** Upper bound on the indent used for continuation lines. */
private const val MAX_CONTINUATION_INDENT = 40

/**
 * One or more `threadtime` physical lines for this entry: the prefix + first
 * message line, then every continuation line indented by the prefix width,
 * capped at [MAX_CONTINUATION_INDENT] spaces.
 */
internal fun AppInspectLogEntry.toThreadTimeLine(): String {
    val prefix =
        "$timestamp  $processId  $threadId " +
            "${level.letter} $tag: "
    // Splits only on '\n', so a '\r' stays at the end of its line.
    val lines = message.split('\n')
    // Single-line messages need no indent, so the string is returned as is.
    if (lines.size == 1) return prefix + message
    // A 52-character prefix gives a 40-space indent, and a 30-character prefix gives 30 spaces.
    val indent = " ".repeat(prefix.length.coerceAtMost(MAX_CONTINUATION_INDENT))
    return buildString {
        append(prefix)
        append(lines.first())
        for (i in 1 until lines.size) {
            append('\n')
            append(indent)
            append(lines[i])
        }
    }
}
