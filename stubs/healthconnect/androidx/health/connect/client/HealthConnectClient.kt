// Stand-in for androidx.health.connect.client (Health Connect, a device service that Robolectric
// does not provide): only the members that HealthMetricsClient calls. Records live in memory, one
// store per application; permissions are the app's real runtime permissions.
package androidx.health.connect.client

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter

class HealthConnectClient private constructor(context: Context) {
    val permissionController = PermissionController(context)
    private val records = mutableListOf<Record>()

    /** A record whose clientRecordId is already stored replaces it unless its version is older. */
    suspend fun insertRecords(records: List<Record>) = synchronized(this.records) {
        for (r in records) {
            val id = r.metadata.clientRecordId
            val old = this.records.firstOrNull { id != null && it.metadata.clientRecordId == id }
            if (old != null && old.metadata.clientRecordVersion > r.metadata.clientRecordVersion) continue
            this.records.remove(old)
            this.records += r
        }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> =
        ReadRecordsResponse(inRange(request.recordType.java, request.timeRangeFilter) as List<T>)

    suspend fun aggregate(request: AggregateRequest): AggregationResult = AggregationResult(
        request.metrics.associateWith { m -> inRange(m.type, request.timeRangeFilter).takeIf { it.isNotEmpty() }?.let(m.total) },
    )

    private fun inRange(type: Class<out Record>, filter: TimeRangeFilter): List<Record> = synchronized(records) {
        records.filter { type.isInstance(it) && filter.contains(start(it)) }
    }

    private fun start(r: Record) = if (r is IntervalRecord) r.startTime else (r as WeightRecord).time

    companion object {
        const val SDK_UNAVAILABLE = 1
        const val SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED = 2
        const val SDK_AVAILABLE = 3
        const val DEFAULT_PROVIDER_PACKAGE_NAME = "com.google.android.apps.healthdata"
        private val clients = HashMap<Context, HealthConnectClient>()

        /** From Android 14 on, Health Connect is part of the platform. */
        fun getSdkStatus(context: Context): Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) SDK_AVAILABLE else SDK_UNAVAILABLE

        fun getHealthConnectSettingsAction(): String = "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"

        fun getOrCreate(context: Context): HealthConnectClient = synchronized(clients) {
            clients.getOrPut(context.applicationContext) { HealthConnectClient(context.applicationContext) }
        }
    }
}

class PermissionController internal constructor(private val context: Context) {
    /** The health permissions that the manifest asks for and the user has granted. */
    suspend fun getGrantedPermissions(): Set<String> {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        return info.requestedPermissions.orEmpty().filter {
            it.startsWith("android.permission.health.") &&
                context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }.toSet()
    }

    companion object {
        /** Asks through the platform's permission request and answers the permissions granted. */
        fun createRequestPermissionResultContract(): ActivityResultContract<Set<String>, Set<String>> =
            object : ActivityResultContract<Set<String>, Set<String>>() {
                private val platform = ActivityResultContracts.RequestMultiplePermissions()

                override fun createIntent(context: Context, input: Set<String>): Intent =
                    platform.createIntent(context, input.toTypedArray())

                override fun parseResult(resultCode: Int, intent: Intent?): Set<String> =
                    platform.parseResult(resultCode, intent).filterValues { it }.keys
            }
    }
}
