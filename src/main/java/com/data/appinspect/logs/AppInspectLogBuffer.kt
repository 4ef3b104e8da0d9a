package com.data.appinspect.logs

import kotlin.collections.ArrayDeque

/**
 * Bounded, in-memory ring buffer of captured [AppInspectLogEntry] records.
 *
 * All public operations are `@Synchronized` on a single monitor. Eviction is
 * **oldest-first**: once [capacity] entries are held, each insertion drops the
 * head and increments [droppedCount], so memory use stays bounded.
 *
 * [capacity] is coerced into `[MIN_CAPACITY, MAX_CAPACITY]` so a caller cannot
 * request a nonsensical (e.g. zero or negative) window.
 */
public class AppInspectLogBuffer(capacity: Int = DEFAULT_CAPACITY) {

    /** The effective (coerced) maximum number of entries retained. */
    public val capacity: Int = capacity.coerceIn(MIN_CAPACITY, MAX_CAPACITY)

    /**
     * Holds at most capacity entries after any public call returns, oldest at the head.
     */
    private val entries = ArrayDeque<AppInspectLogEntry>()
    /**
     * Grows only in add and is reset only by clear, so it counts evictions since the last clear.
     */
    private var droppedCount: Long = 0L

    /**
     * Appends [entry], evicting the oldest entry if the buffer is at capacity.
     */
    @Synchronized
    public fun add(entry: AppInspectLogEntry) {
        entries.addLast(entry)
        // Each add grows the size by one, so this runs at most once per call and leaves size equal
        // to capacity.
        while (entries.size > capacity) {
            entries.removeFirst()
            droppedCount += 1L
        }
    }

    /**
     * Merges [text] into the most-recently appended entry as a continuation
     * line, joined with `\n` and truncated to [maxMessageLength] characters
     * (plus a truncation marker). Synchronized so it cannot interleave with [add].
     *
     * @return `true` if an entry was merged, `false` if the buffer is empty.
     */
    @Synchronized
    public fun appendToLast(
        text: String,
        maxMessageLength: Int,
    ): Boolean {
        // Entries are immutable, so the last one is taken off and replaced by a copy, which keeps
        // order and size unchanged.
        val last = entries.removeLastOrNull() ?: return false
        val joined = last.message + "\n" + text
        val capped =
            if (joined.length <= maxMessageLength) {
                joined
            } else {
                // The result exceeds maxMessageLength by the suffix length. With maxMessageLength
                // 10 and a 15-character join, the first 10 characters plus the suffix are kept.
                joined.substring(0, maxMessageLength) + AppInspectLogcatParser.TRUNCATION_SUFFIX
            }
        entries.addLast(last.copy(message = capped))
        return true
    }

    /** An immutable, oldest-first copy of the currently retained entries. */
    @Synchronized
    public fun snapshot(): List<AppInspectLogEntry> = entries.toList()

    /** Number of entries currently retained. */
    @Synchronized
    public fun size(): Int = entries.size

    /** Total entries evicted by the capacity bound since the last [clear]. */
    @Synchronized
    public fun droppedCount(): Long = droppedCount

    /** Drops all retained entries and resets the eviction counter. */
    @Synchronized
    public fun clear() {
        entries.clear()
        droppedCount = 0L
    }

    public companion object {
        /**
         * 2,000 already lies within the 100 to 20,000 range, so the default passes through
         * unchanged.
         */
        public const val DEFAULT_CAPACITY: Int = 2_000
        public const val MIN_CAPACITY: Int = 100
        public const val MAX_CAPACITY: Int = 20_000
    }
}
