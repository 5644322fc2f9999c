/*
 * Wraps the Health Connect client: refresh reads today's and yesterday's step totals and
 * yesterday's nutrition energy, then publishes them with status text through a StateFlow.
 * Weigh-ins are written as weight records tagged with a per-date client id and read back into
 * WeighIn entries that are rated against the current plan. Every call first checks SDK
 * availability and then fetches the granted permissions afresh, so a revoked grant is seen on the
 * next call. The permission set must be requested through the contract before reads return data.
 */
package com.britelix.gate.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Mass
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Čita metrike iz Health Connecta:
 *  - današnji i jučerašnji broj koraka
 *  - jučerašnji unos energije (kcal iz hrane)
 *
 * Također upisuje i čita vaganja (težinu) u/iz Health Connecta.
 */
class HealthMetricsClient(private val context: Context) {

    /**
     * refresh replaces the whole value, keeping only lastWeightSyncMessage on its full read path,
     * while the write methods copy it and change just canWriteWeight and that message.
     */
    private val _state = MutableStateFlow(HealthMetricsState())
    val state: StateFlow<HealthMetricsState> = _state.asStateFlow()

    fun sdkStatus(): Int = HealthConnectClient.getSdkStatus(context)

    fun isAvailable(): Boolean =
        sdkStatus() == HealthConnectClient.SDK_AVAILABLE

    /**
     * The contract takes the permission strings to request and returns the subset the user
     * granted.
     */
    fun createPermissionContract(): ActivityResultContract<Set<String>, Set<String>> =
        PermissionController.createRequestPermissionResultContract()

    /**
     * refresh needs both of these; weight read access is left out, so refresh works without it.
     */
    val readPermissions: Set<String> = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(NutritionRecord::class),
    )

    val writePermissions: Set<String> = setOf(
        HealthPermission.getWritePermission(WeightRecord::class),
    )

    /**
     * The complete set to request, adding weight read access, which readWeighIns checks on its
     * own.
     */
    val permissions: Set<String> = readPermissions + writePermissions +
        setOf(HealthPermission.getReadPermission(WeightRecord::class))

    /**
     * The default goal is read from Progression on each call, not once.
     */
    suspend fun refresh(stepsGoal: Int = Progression.stepsGoal) {
        // The early returns build a new state, so an earlier lastWeightSyncMessage is dropped on
        // these paths.
        if (!isAvailable()) {
            _state.value = HealthMetricsState(
                available = false,
                stepsGoal = stepsGoal,
                message = "Health Connect nije dostupan",
            )
            return
        }
        val client = HealthConnectClient.getOrCreate(context)
        val granted = client.permissionController.getGrantedPermissions()
        val readOk = granted.containsAll(readPermissions)
        val writeOk = granted.containsAll(writePermissions)

        // Missing read access still reports whether weight writing is allowed, so the UI can show
        // both states.
        if (!readOk) {
            _state.value = HealthMetricsState(
                available = true,
                hasPermission = false,
                canWriteWeight = writeOk,
                stepsGoal = stepsGoal,
                message = "Dopusti Fatboxu korake + prehranu + težinu (HC)",
            )
            return
        }

        val zone = ZoneId.systemDefault()
        // LocalDate.now() also uses the system default zone, so the day bounds below match the
        // zone passed along.
        val today = LocalDate.now()
        val yesterday = today.minusDays(1)

        // The three reads run one after another, and each may fail to null on its own; a null is
        // shown as a dash.
        val todaySteps = aggregateSteps(client, today, zone)
        val yesterdaySteps = aggregateSteps(client, yesterday, zone)
        val yesterdayKcal = aggregateIntakeKcal(client, yesterday, zone)

        val lastSync = _state.value.lastWeightSyncMessage
        _state.value = HealthMetricsState(
            available = true,
            hasPermission = true,
            canWriteWeight = writeOk,
            todaySteps = todaySteps,
            yesterdaySteps = yesterdaySteps,
            yesterdayIntakeKcal = yesterdayKcal,
            stepsGoal = stepsGoal,
            lastWeightSyncMessage = lastSync,
            message = buildString {
                append("Jučer: ")
                append(yesterdaySteps?.toString() ?: "—")
                append(" koraka, ")
                // %.0f rounds to whole kcal in the default locale, e.g. 1849.6 becomes 1850.
                append(yesterdayKcal?.let { "%.0f".format(it) } ?: "—")
                append(" kcal")
                if (writeOk) append(" · težina → HC ON") else append(" · težina → HC OFF (dopusti Write Weight)")
            },
        )
    }

    /** Upisuje jedno vaganje u Health Connect. */
    suspend fun writeWeighIn(entry: WeighIn): Boolean {
        // Unavailability returns false without touching the state, unlike the permission and error
        // paths.
        if (!isAvailable()) return false
        return try {
            val client = HealthConnectClient.getOrCreate(context)
            val granted = client.permissionController.getGrantedPermissions()
            // The insert is skipped without write access, and canWriteWeight is set to false so the
            // UI can ask for it again.
            if (!granted.containsAll(writePermissions)) {
                _state.value = _state.value.copy(
                    canWriteWeight = false,
                    lastWeightSyncMessage = "Nema WRITE_WEIGHT — spoji HC ponovo",
                )
                return false
            }
            // Health Connect treats records with the same clientRecordId as one record and uses
            // clientRecordVersion to decide which is kept, so rewriting a date updates rather than
            // duplicates it.
            val record = entry.toWeightRecord()
            client.insertRecords(listOf(record))
            _state.value = _state.value.copy(
                canWriteWeight = true,
                lastWeightSyncMessage = "Težina ${"%.1f".format(entry.kg)} kg poslana u Health Connect",
            )
            Log.i(TAG, "wrote weight ${entry.kg} for ${entry.date}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "writeWeighIn", e)
            _state.value = _state.value.copy(
                lastWeightSyncMessage = "HC write fail: ${e.message ?: e.javaClass.simpleName}",
            )
            false
        }
    }

    /** Upisuje cijelu povijest vaganja u Health Connect; vraća broj upisanih zapisa. */
    suspend fun syncWeights(history: List<WeighIn>): Int {
        // Empty history or a missing write grant returns 0 and leaves the state unchanged.
        if (!isAvailable() || history.isEmpty()) return 0
        return try {
            val client = HealthConnectClient.getOrCreate(context)
            val granted = client.permissionController.getGrantedPermissions()
            if (!granted.containsAll(writePermissions)) return 0
            val records = history.map { it.toWeightRecord() }
            // One batch insert: if it throws, the catch returns 0 even if some records were
            // stored.
            client.insertRecords(records)
            _state.value = _state.value.copy(
                canWriteWeight = true,
                lastWeightSyncMessage = "Sinkronizirano ${records.size} vaganja → Health Connect",
            )
            // This is the count submitted; entries sharing a date share one client id, so fewer
            // distinct records may exist.
            records.size
        } catch (e: Exception) {
            Log.w(TAG, "syncWeights", e)
            _state.value = _state.value.copy(
                lastWeightSyncMessage = "Sync fail: ${e.message ?: e.javaClass.simpleName}",
            )
            0
        }
    }

    /** Čita vaganja iz HC (od 60 dana prije početnog datuma do sutra) i spaja ih preko HistoryMerge. */
    suspend fun readWeighIns(): List<WeighIn> {
        if (!isAvailable()) return emptyList()
        return try {
            val client = HealthConnectClient.getOrCreate(context)
            val granted = client.permissionController.getGrantedPermissions()
            // Only weight read access is checked here, not the step and nutrition permissions.
            if (!granted.contains(HealthPermission.getReadPermission(WeightRecord::class))) return emptyList()

            val zone = ZoneId.systemDefault()
            // The window runs from local midnight 60 days before the plan start to one day (86,400
            // s) past now, so records stamped slightly ahead of the device clock are still
            // returned.
            val from = Progression.startDate
                .minusDays(60)
                .atStartOfDay(zone).toInstant()
            val to = Instant.now().plusSeconds(86_400)
            val request = ReadRecordsRequest(
                WeightRecord::class,
                TimeRangeFilter.between(from, to),
            )
            val response = client.readRecords(request)
            val out = response.records.map { rec ->
                val date = rec.time.atZone(zone).toLocalDate()
                val kg = rec.weight.inKilograms
                // Expected weight and on-track status are recomputed from the current plan, not
                // taken from what was stored when the weight was written.
                val planned = Progression.expectedKg(date)
                WeighIn(
                    date = date,
                    kg = kg,
                    expectedKg = planned,
                    onTrack = Progression.isOnTrack(kg, date),
                    epochMs = rec.time.toEpochMilli(),
                )
            }
            // The result is whatever HistoryMerge.union returns for these entries; any failure
            // above yields an empty list instead.
            HistoryMerge.union(out)
        } catch (e: Exception) {
            Log.w(TAG, "readWeighIns", e)
            emptyList()
        }
    }

    /**
     * The zone offset is taken from the current zone rules at that instant, so daylight-saving
     * time is reflected. An epochMs of 0, the codec's default, places the record at the Unix
     * epoch.
     */
    private fun WeighIn.toWeightRecord(): WeightRecord {
        val zone = ZoneId.systemDefault()
        val instant = Instant.ofEpochMilli(epochMs)
        val zoneOffset = zone.rules.getOffset(instant)
        val weight = Mass.kilograms(kg)
        val device = Device(
            manufacturer = "SWAN",
            model = "Forever Scale",
            type = Device.TYPE_SCALE,
        )
        // The id depends only on the date and the version on the time, so a later weigh-in on the
        // same date, with a larger epochMs, supersedes the earlier one.
        val metadata = Metadata(
            recordingMethod = Metadata.RECORDING_METHOD_ACTIVELY_RECORDED,
            clientRecordId = "britelix-weigh-$date",
            clientRecordVersion = epochMs,
            device = device,
        )
        return WeightRecord(
            time = instant,
            zoneOffset = zoneOffset,
            weight = weight,
            metadata = metadata,
        )
    }

    /**
     * Sums steps over the local day from midnight to the next midnight, which spans 23 or 25 hours
     * on daylight-saving changes; yields null when the aggregate has no value or the call throws.
     */
    private suspend fun aggregateSteps(
        client: HealthConnectClient,
        day: LocalDate,
        zone: ZoneId,
    ): Long? {
        return try {
            val start = day.atStartOfDay(zone).toInstant()
            val end = day.plusDays(1).atStartOfDay(zone).toInstant()
            val request = AggregateRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            )
            val result = client.aggregate(request)
            result[StepsRecord.COUNT_TOTAL]
        } catch (e: Exception) {
            Log.w(TAG, "steps $day", e)
            null
        }
    }

    private suspend fun aggregateIntakeKcal(
        client: HealthConnectClient,
        day: LocalDate,
        zone: ZoneId,
    ): Double? {
        return try {
            val start = day.atStartOfDay(zone).toInstant()
            val end = day.plusDays(1).atStartOfDay(zone).toInstant()
            val request = AggregateRequest(
                metrics = setOf(NutritionRecord.ENERGY_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end),
            )
            val result = client.aggregate(request)
            // The energy total is converted to kilocalories; null when no nutrition data falls in
            // the day.
            result[NutritionRecord.ENERGY_TOTAL]?.inKilocalories
        } catch (e: Exception) {
            Log.w(TAG, "nutrition $day", e)
            null
        }
    }

    /** Otvara Play Store stranicu Health Connecta ili HC settings screen. */
    fun openInstallOrSettings() {
        // An update-required provider opens its store page; Android 14 and later use the
        // platform's Health Connect settings action; older versions use the library's settings
        // action.
        val status = sdkStatus()
        val intent = when {
            status == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
                Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=${HealthConnectClient.DEFAULT_PROVIDER_PACKAGE_NAME}"))
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                Intent("android.health.connect.action.HEALTH_HOME_SETTINGS")
            else ->
                Intent(HealthConnectClient.getHealthConnectSettingsAction())
        }
        // The flag is needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
            // If the first intent cannot be started, the store's web page for the provider is
            // tried, and a second failure is ignored.
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=${HealthConnectClient.DEFAULT_PROVIDER_PACKAGE_NAME}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (_: Exception) {
                // ni Play Store se ne može otvoriti; ignorira se
            }
        }
    }

    companion object {
        private const val TAG = "BritelixHealth"
    }
}
