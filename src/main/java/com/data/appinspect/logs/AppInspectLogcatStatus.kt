/*
 * Sealed set of capture states; only Streaming and Unavailable carry data, the running command's
 * label or the failure reason.
 */
package com.data.appinspect.logs

sealed interface AppInspectLogcatStatus {
    data object Idle : AppInspectLogcatStatus
    data object Starting : AppInspectLogcatStatus
    data class Streaming(val commandLabel: String) : AppInspectLogcatStatus
    data object Ended : AppInspectLogcatStatus
    data class Unavailable(val reason: String) : AppInspectLogcatStatus
}
