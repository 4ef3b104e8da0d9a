package com.data.appinspect.logs

/**
 * The metadata block rendered above exported log lines.
 *
 * [capturedAtLabel] is a pre-formatted, human-readable string so the exporter
 * remains pure Kotlin with no `android.*` or `java.time` dependency.
 */
public data class AppInspectLogExportHeader(
    val packageName: String,
    val processId: Int,
    val capturedAtLabel: String,
    val isRedacted: Boolean,
    val droppedCount: Long = 0L,
    val isFiltered: Boolean = false,
    val totalCount: Int = 0,
) {
    /**
     * The leading space lets this follow the entry count directly. totalCount is ignored when the
     * entries are not filtered.
     */
    internal fun filterSuffix(): String =
        if (isFiltered) " (filtered from $totalCount captured)" else ""
}
