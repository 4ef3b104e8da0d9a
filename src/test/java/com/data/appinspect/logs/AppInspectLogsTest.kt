/*
 * Tests the log pipeline pieces without a process: AppInspectLogcatParser on threadtime lines,
 * AppInspectLogBuffer eviction and continuation merging, query filtering, tag collection, export
 * text and redaction. Entries come from the entry helper, which fixes timestamp, pid 7 and tid 8
 * and varies only tag, level, message and sequence.
 */
package com.data.appinspect.logs

import com.data.appinspect.api.AppInspectRedactionRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AppInspectLogsTest {

    private fun entry(
        tag: String = "Net",
        level: AppInspectLogLevel = AppInspectLogLevel.INFO,
        message: String = "ok",
        sequence: Long = 0L,
    ) = AppInspectLogEntry(sequence, "12-08 14:26:09.404", 7, 8, level, tag, message)

    @Test
    fun parsesThreadtimeRecordsContinuationsAndBanners() {
        // A 10-character limit makes the 13-character message below come back as 10 characters
        // plus TRUNCATION_SUFFIX.
        val parser = AppInspectLogcatParser(maxMessageLength = 10)
        // The tag "Activity Manager" contains a space, so the tag runs up to ": " rather than to
        // the first whitespace.
        val first = parser.parse("12-08 14:26:09.404 18421 18422 D Activity Manager: Killing 42")
        assertEquals(
            AppInspectLogLine.Record(
                AppInspectLogEntry(0, "12-08 14:26:09.404", 18421, 18422, AppInspectLogLevel.DEBUG, "Activity Manager", "Killing 42"),
            ),
            first,
        )
        // Padded pid and tid columns still parse, F maps to ASSERT, an empty tag becomes UNTAGGED,
        // and sequence counts records across parse calls starting at 0.
        val second = (parser.parse("12-08 14:26:09.405   100   101 F : 0123456789ABC") as AppInspectLogLine.Record).entry
        assertEquals(1L, second.sequence)
        assertEquals(AppInspectLogLevel.ASSERT, second.level)
        assertEquals(AppInspectLogcatParser.UNTAGGED, second.tag)
        assertEquals("0123456789" + AppInspectLogcatParser.TRUNCATION_SUFFIX, second.message)
        // A line that is not a record becomes a Continuation with trailing whitespace trimmed and
        // the leading tab kept.
        assertEquals(AppInspectLogLine.Continuation("\tat Foo.bar(Foo.kt:1)"), parser.parse("\tat Foo.bar(Foo.kt:1)  "))
        assertEquals(AppInspectLogLine.Ignored, parser.parse("  "))
        // Blank lines and "--------- beginning of" banners are Ignored rather than treated as
        // continuations.
        assertEquals(AppInspectLogLine.Ignored, parser.parse("--------- beginning of main"))
    }

    @Test
    fun bufferEvictsOldestAndMergesContinuations() {
        // Capacity is clamped: too large gives MAX_CAPACITY, and 1 is raised to MIN_CAPACITY,
        // which the 102 adds below show holds 100 entries.
        assertEquals(AppInspectLogBuffer.MAX_CAPACITY, AppInspectLogBuffer(1_000_000).capacity)
        val buffer = AppInspectLogBuffer(capacity = 1)
        assertEquals(AppInspectLogBuffer.MIN_CAPACITY, buffer.capacity)
        // With no record yet there is nothing to attach to, so appendToLast returns false.
        assertFalse(buffer.appendToLast("orphan", 100))

        // 102 adds into 100 slots evict sequences 0 and 1, counted by droppedCount, leaving 2 as
        // the oldest.
        repeat(102) { buffer.add(entry(sequence = it.toLong())) }
        assertEquals(100, buffer.size())
        assertEquals(2L, buffer.droppedCount())
        assertEquals(2L, buffer.snapshot().first().sequence)

        assertTrue(buffer.appendToLast("second line", 100))
        assertEquals("ok\nsecond line", buffer.snapshot().last().message)
        // The limit of 16 covers the whole merged text: "ok\nsecond line\n" is 15 characters, plus
        // "t" makes 16, and the suffix follows.
        assertTrue(buffer.appendToLast("third", 16))
        assertEquals("ok\nsecond line\nt\u2026 [truncated]", buffer.snapshot().last().message)

        // clear() also resets the dropped count.
        buffer.clear()
        assertEquals(0, buffer.size())
        assertEquals(0L, buffer.droppedCount())
    }

    @Test
    fun filtersByLevelTagAndTextInCapturedOrder() {
        val get = entry(tag = "Net", message = "GET /users ok")
        val expired = entry(tag = "Auth", level = AppInspectLogLevel.ERROR, message = "Token expired")
        val timeout = entry(tag = "Net", level = AppInspectLogLevel.ERROR, message = "timeout")
        val entries = listOf(get, expired, timeout)
        fun filter(query: AppInspectLogQuery) = filterLogEntries(entries, query)

        // levels is a set of exact levels, not a minimum severity.
        assertEquals(listOf(expired, timeout), filter(AppInspectLogQuery(levels = setOf(AppInspectLogLevel.ERROR))).entries)
        assertEquals(listOf(get, timeout), filter(AppInspectLogQuery(tag = "Net")).entries)
        // Plain search is trimmed, case-insensitive and matches tags too: "timeout" has no "net"
        // in its message but its tag is Net.
        assertEquals(listOf(get, timeout), filter(AppInspectLogQuery(search = " NET ")).entries)
        assertEquals(listOf(expired), filter(AppInspectLogQuery(search = "token")).entries)
        // Regex search is case-insensitive as well: "ED" matches "expired".
        assertEquals(listOf(expired, timeout), filter(AppInspectLogQuery(search = "^t.*(out|ED)$", useRegex = true)).entries)

        // An invalid pattern sets isRegexInvalid and drops only the search; level and tag still
        // apply, leaving timeout.
        val invalid = filter(AppInspectLogQuery(levels = setOf(AppInspectLogLevel.ERROR), tag = "Net", search = "(", useRegex = true))
        assertEquals(AppInspectLogFilterResult(listOf(timeout), isRegexInvalid = true), invalid)
        // Without useRegex, "(" is literal text and never invalid.
        assertFalse(filter(AppInspectLogQuery(search = "(")).isRegexInvalid)

        // A blank search alone leaves the query inactive; any level set or tag makes it active.
        assertFalse(AppInspectLogQuery(search = "  ").isActive)
        assertTrue(AppInspectLogQuery(levels = setOf(AppInspectLogLevel.WARN)).isActive)
        assertTrue(AppInspectLogQuery(tag = "Net").isActive)
    }

    @Test
    fun collectsDistinctTagsSortedCaseInsensitivelyUpToTheLimit() {
        // "Alpha" and "alpha" collapse to a single tag, so distinctness ignores case.
        val entries = listOf("beta", "Alpha", "alpha", "Gamma", "Delta").map { entry(tag = it) }
        assertEquals(listOf("Alpha", "beta", "Delta", "Gamma"), collectLogTags(entries))
        assertEquals(listOf("Alpha", "beta"), collectLogTags(entries, limit = 2))
    }

    @Test
    fun exportsHeaderAndIndentedContinuationLines() {
        val entries = listOf(entry(message = "request failed\njava.io.IOException: timeout"))
        val header = AppInspectLogExportHeader("com.example.app", 7, "2026-12-08 14:26", isRedacted = true)
        // Continuation lines are indented to the message column: "12-08 14:26:09.404  7  8 I Net:
        // " is 32 characters, matching the 32 spaces.
        assertEquals(
            """
            |# AppInspect logcat export
            |# Captured : 2026-12-08 14:26
            |# Process  : com.example.app (pid 7)
            |# Entries  : 1
            |# Redacted : yes
            |
            |12-08 14:26:09.404  7  8 I Net: request failed
            |                                java.io.IOException: timeout
            |
            """.trimMargin(),
            buildLogcatExport(entries, header),
        )
        // When filtered, the Entries line reports the captured total, and a non-zero droppedCount
        // adds a Dropped line, which the first export lacks.
        val filtered = buildLogcatExport(emptyList(), header.copy(isRedacted = false, droppedCount = 3, isFiltered = true, totalCount = 9))
        assertTrue(filtered, filtered.contains("# Entries  : 0 (filtered from 9 captured)\n# Redacted : no\n"))
        assertTrue(filtered, filtered.contains("# Dropped  : 3 older entries evicted by the ring buffer\n"))
    }

    @Test
    fun redactsMatchesAndKeepsUntouchedEntries() {
        val rules = listOf(AppInspectRedactionRule(Regex("token=\\w+"), "token=<redacted>"))
        val secret = entry(message = "GET /users?token=abc123&page=2 token=zz")
        val plain = entry(message = "GET /health")
        val redacted = redactLogEntries(listOf(secret, plain), rules)
        // Each rule replaces every match, so both token values are redacted.
        assertEquals("GET /users?token=<redacted>&page=2 token=<redacted>", redacted[0].message)
        // Untouched entries keep the same instance, and an empty rule list returns the input list
        // itself.
        assertSame(plain, redacted[1])
        val entries = listOf(secret)
        assertSame(entries, redactLogEntries(entries, emptyList()))
    }
}
