// Stand-in for androidx.health.connect.client.records (see HealthConnectClient.kt): the three
// record types that the app reads and writes.
package androidx.health.connect.client.records

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import java.time.Instant
import java.time.ZoneOffset

interface Record {
    val metadata: Metadata
}

interface IntervalRecord : Record {
    val startTime: Instant
    val endTime: Instant
}

class WeightRecord(
    val time: Instant,
    val zoneOffset: ZoneOffset?,
    val weight: Mass,
    override val metadata: Metadata = Metadata(),
) : Record

class StepsRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val count: Long,
    override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        val COUNT_TOTAL = AggregateMetric(StepsRecord::class.java) { rs -> rs.sumOf { (it as StepsRecord).count } }
    }
}

class NutritionRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val energy: Energy?,
    override val metadata: Metadata = Metadata(),
) : IntervalRecord {
    companion object {
        val ENERGY_TOTAL = AggregateMetric(NutritionRecord::class.java) { rs ->
            Energy.kilocalories(rs.sumOf { (it as NutritionRecord).energy?.inKilocalories ?: 0.0 })
        }
    }
}
