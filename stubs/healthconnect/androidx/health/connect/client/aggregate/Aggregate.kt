// Stand-in for androidx.health.connect.client.aggregate (see HealthConnectClient.kt): a metric
// totals the records of its type in the requested range.
package androidx.health.connect.client.aggregate

import androidx.health.connect.client.records.Record

class AggregateMetric<T : Any> internal constructor(
    internal val type: Class<out Record>,
    internal val total: (List<Record>) -> T,
)

class AggregationResult internal constructor(private val values: Map<AggregateMetric<*>, Any?>) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(metric: AggregateMetric<T>): T? = values[metric] as T?
}
