package com.data.appinspect.logs

import com.data.appinspect.api.AppInspectRedactionRule
import com.data.appinspect.api.redactAppInspectFreeText

/**
 * Returns the entry with its [AppInspectLogEntry.message] passed through the
 * resolved redaction rules. With no rules, or when nothing changes, the same
 * entry is returned.
 */
internal fun redactLogEntry(
    entry: AppInspectLogEntry,
    resolvedRedactionRules: List<AppInspectRedactionRule>
): AppInspectLogEntry {
    if (resolvedRedactionRules.isEmpty()) return entry
    val redactedMessage = redactAppInspectFreeText(entry.message, resolvedRedactionRules)
    // Keeps the original instance when the text is unchanged, so no copy is made.
    return if (redactedMessage == entry.message) entry else entry.copy(message = redactedMessage)
}

/** Redacts every entry's message; a no-op fast path when there are no rules. */
internal fun redactLogEntries(
    entries: List<AppInspectLogEntry>,
    resolvedRedactionRules: List<AppInspectRedactionRule>
): List<AppInspectLogEntry> {
    // With no rules or no entries, the same list is returned. Otherwise a new list is always
    // built, even if no message changed.
    if (resolvedRedactionRules.isEmpty() || entries.isEmpty()) return entries
    return entries.map { redactLogEntry(it, resolvedRedactionRules) }
}
