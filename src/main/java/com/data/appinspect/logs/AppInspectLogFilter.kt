package com.data.appinspect.logs

/**
 * Default cap on how many distinct tags are collected for the tag picker.
 */
private const val DEFAULT_TAG_LIMIT = 200

/**
 * Applies [query] to [entries], returning the matching subset **preserving the
 * captured (oldest-first) order**.
 *
 * The level and tag are exact-match filters applied before text search. The text
 * [AppInspectLogQuery.search] matches [AppInspectLogEntry.message] **or**
 * [AppInspectLogEntry.tag], case-insensitively. If [AppInspectLogQuery.useRegex]
 * is set the search is a [Regex] (also case-insensitive); an invalid pattern is
 * reported via [AppInspectLogFilterResult.isRegexInvalid] and is never allowed to
 * throw — in that case only the level and tag filters are applied.
 *
 * Pure Kotlin / JVM-only so the whole filter contract is unit-testable without
 * Android.
 */
public fun filterLogEntries(
    entries: List<AppInspectLogEntry>,
    query: AppInspectLogQuery,
): AppInspectLogFilterResult {
    // Both modes trim the search first. A blank search keeps every entry that passes the level and
    // tag checks.
    val needle = query.search.trim()
    val compiled: Regex? =
        if (query.useRegex && needle.isNotEmpty()) {
            // Regex throws on bad syntax. runCatching turns that into null, and the elvis then
            // returns from the whole function with results filtered only by level and tag.
            runCatching {
                Regex(needle, RegexOption.IGNORE_CASE)
            }.getOrNull()
                ?: return AppInspectLogFilterResult(
                    entries = entries.filter { it.matchesLevelAndTag(query) },
                    isRegexInvalid = true,
                )
        } else {
            null
        }

    val filtered =
        entries.filter { entry ->
            if (!entry.matchesLevelAndTag(query)) return@filter false
            if (needle.isEmpty()) return@filter true
            // compiled is non-null only when useRegex is set and the needle is not empty.
            if (compiled != null) {
                compiled.containsMatchIn(entry.message) || compiled.containsMatchIn(entry.tag)
            } else {
                entry.message.contains(needle, ignoreCase = true) ||
                    entry.tag.contains(needle, ignoreCase = true)
            }
        }
    return AppInspectLogFilterResult(filtered)
}

private fun AppInspectLogEntry.matchesLevelAndTag(query: AppInspectLogQuery): Boolean {
    // An empty levels set rejects every entry.
    if (level !in query.levels) return false
    val requiredTag = query.tag
    // Unlike the text search, this is exact and case-sensitive, and a null tag accepts any tag.
    return requiredTag == null || tag == requiredTag
}

/**
 * Collects the distinct tags present in [entries], sorted case-insensitively,
 * for the tag picker. Collection stops once [limit] distinct tags are held.
 */
public fun collectLogTags(
    entries: List<AppInspectLogEntry>,
    limit: Int = DEFAULT_TAG_LIMIT,
): List<String> {
    // Tags that differ only in case count as one, and the first spelling seen is kept.
    val tags = sortedSetOf(String.CASE_INSENSITIVE_ORDER)
    for (entry in entries) {
        tags.add(entry.tag)
        // Stopping in entry order keeps the first tags encountered, sorted, not the alphabetically
        // first. A limit of zero or less still yields one tag when entries exist.
        if (tags.size >= limit) break
    }
    return tags.toList()
}
