/*
 * Holds log filter criteria, defaulting to all levels, no tag and an empty search.
 */
package com.data.appinspect.logs

public data class AppInspectLogQuery(
    val levels: Set<AppInspectLogLevel> = AppInspectLogLevel.entries.toSet(),
    val tag: String? = null,
    val search: String = "",
    val useRegex: Boolean = false
) {
    /**
     * A whitespace-only search, or useRegex on its own, leaves the query inactive.
     */
    val isActive: Boolean
        get() = levels.size != AppInspectLogLevel.entries.size ||
            tag != null || search.isNotBlank()
}
