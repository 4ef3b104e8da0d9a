/*
 * Defines log severities with a letter code, a label and an ascending priority, and maps a letter
 * back to a level.
 */
package com.data.appinspect.logs

/**
 * Severity levels matching Android's standard logcat priorities.
 */
public enum class AppInspectLogLevel(val letter: Char, val label: String, val priority: Int) {
    VERBOSE('V', "Verbose", 2),
    DEBUG('D', "Debug", 3),
    INFO('I', "Info", 4),
    WARN('W', "Warn", 5),
    ERROR('E', "Error", 6),
    ASSERT('A', "Assert", 7);

    public companion object {
        /**
         * The mapping is case-sensitive and hard-coded, so 'F' also gives ASSERT, and any other
         * character, lowercase included, gives null.
         */
        public fun fromLetter(letter: Char): AppInspectLogLevel? {
            return when (letter) {
                'V' -> VERBOSE
                'D' -> DEBUG
                'I' -> INFO
                'W' -> WARN
                'E' -> ERROR
                'A', 'F' -> ASSERT
                else -> null
            }
        }
    }
}
