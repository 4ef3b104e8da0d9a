package com.data.appinspect.logs

/**
 * A single, structured log record captured from an app's own logcat stream.
 *
 * Pure JVM Kotlin with no `android.*` dependency.
 */
public data class AppInspectLogEntry(
    val sequence: Long,
    val timestamp: String,
    val processId: Int,
    val threadId: Int,
    val level: AppInspectLogLevel,
    val tag: String,
    val message: String,
) {
    /** True when [message] spans multiple newline-joined lines. */
    public val isMultiline: Boolean get() = message.indexOf('\n') >= 0

    /**
     * The first line of [message] only — for compact list rendering. The full
     * [message] stays accessible for a detail view and for tool consumers.
     */
    public val summaryLine: String
        get() {
            // Only the first newline matters. A message that starts with '\n' gives an empty
            // summary line.
            val newlineAt = message.indexOf('\n')
            return if (newlineAt < 0) message else message.substring(0, newlineAt)
        }
}
