/*
 * Models one log line as a record holding an entry, continuation text, or ignored.
 */
package com.data.appinspect.logs

sealed interface AppInspectLogLine {
    data class Record(val entry: AppInspectLogEntry) : AppInspectLogLine
    data class Continuation(val text: String) : AppInspectLogLine
    data object Ignored : AppInspectLogLine
}
