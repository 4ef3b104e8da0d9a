/*
 * Pairs log entries with a flag, false by default, for an invalid regex.
 */
package com.data.appinspect.logs

public data class AppInspectLogFilterResult(
    val entries: List<AppInspectLogEntry>,
    val isRegexInvalid: Boolean = false
)
