package com.data.appinspect.logs

internal data class AppInspectLogFilterResult(
    val entries: List<AppInspectLogEntry>,
    val isRegexInvalid: Boolean = false
)
