// Stand-in for androidx.health.connect.client.time (see HealthConnectClient.kt).
package androidx.health.connect.client.time

import java.time.Instant

class TimeRangeFilter private constructor(private val start: Instant, private val end: Instant) {
    /** Start inclusive, end exclusive. */
    internal fun contains(t: Instant) = !t.isBefore(start) && t.isBefore(end)

    companion object {
        fun between(startTime: Instant, endTime: Instant) = TimeRangeFilter(startTime, endTime)
    }
}
