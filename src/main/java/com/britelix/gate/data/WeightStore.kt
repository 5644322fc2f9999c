/*
 * Keeps the gate's weigh-in history, plan settings, blocked-app list and paired scale in a
 * preferences DataStore and mirrors every change to a Humanitics cloud snapshot. Reads go through
 * toGateState, which turns raw preferences into a GateState, either once via the blocking snapshot
 * or continuously via stateFlow. History lives as one JSON array string, and the LAST_WEIGH_* keys
 * point at its newest entry; applyLatestWeighPointers keeps the two in step. Each mutating method
 * edits the store first and then calls backupToCloud, which pulls the remote copy before deciding
 * whether to push, restore or merge.
 */
package com.britelix.gate.data

import android.content.Context
import android.util.Log

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

import com.britelix.gate.BritelixApp

import java.time.LocalDate
import java.time.LocalTime

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

class WeightStore(private val context: Context) {

    /**
     * The string names are what is stored on disk, so renaming one makes existing values
     * unreadable. Plan integers are stored as Long and narrowed to Int in toPlanConfig.
     */
    internal object Keys {
        val LAST_WEIGH_DATE = stringPreferencesKey("last_weigh_date")
        val LAST_WEIGH_KG = doublePreferencesKey("last_weigh_kg")
        val LAST_ON_TRACK = booleanPreferencesKey("last_on_track")
        val BLOCKED_UNTIL = longPreferencesKey("browser_blocked_until")
        val HISTORY_JSON = stringPreferencesKey("history_json")
        val SETUP_DONE = booleanPreferencesKey("setup_done")
        val MORNING_PROMPTED_DATE = stringPreferencesKey("morning_prompted_date")
        val BLOCKED_PACKAGES = stringSetPreferencesKey("blocked_packages")
        val BLOCKED_INITIALIZED = booleanPreferencesKey("blocked_initialized")
        val SCALE_ADDRESS = stringPreferencesKey("scale_address")
        val SCALE_NAME = stringPreferencesKey("scale_name")
        val PLAN_START_KG = doublePreferencesKey("plan_start_kg")
        val PLAN_INTAKE = longPreferencesKey("plan_intake_kcal")
        val PLAN_STEPS = longPreferencesKey("plan_steps")
        val PLAN_HEIGHT = longPreferencesKey("plan_height_cm")
        val PLAN_AGE = longPreferencesKey("plan_age")
        val PLAN_MALE = booleanPreferencesKey("plan_male")
        val PLAN_START_DATE = stringPreferencesKey("plan_start_date")
        val PLAN_HORIZON = longPreferencesKey("plan_horizon_days")
    }

    val stateFlow: Flow<GateState> = GateStateFlow(context.dataStore.data, this)

    /**
     * runBlocking holds the calling thread until the DataStore emits its current preferences, so
     * each call waits on a full read.
     */
    fun snapshot(): GateState = runBlocking {
        toGateState(context.dataStore.data.first())
    }

    suspend fun markSetupDone() {
        context.dataStore.edit(MarkSetupDoneEdit())
        pushCloudBackup()
    }

    suspend fun markMorningPrompted(date: LocalDate = LocalDate.now()) {
        context.dataStore.edit(MarkMorningPromptedEdit(date))
        pushCloudBackup()
    }

    /**
     * Compares the stored ISO yyyy-MM-dd string with today's. A value from an earlier day, or an
     * absent key, yields false.
     */
    fun wasMorningPromptedToday(): Boolean = runBlocking {
        context.dataStore.data.first()[Keys.MORNING_PROMPTED_DATE] == LocalDate.now().toString()
    }

    /**
     * expectedKg and onTrack come from Progression's current plan at call time, so savePlan must
     * run first for a new plan to affect this entry.
     */
    suspend fun recordWeighIn(kg: Double, date: LocalDate = LocalDate.now()): WeighIn {
        val expected = Progression.expectedKg(date)
        val onTrack = Progression.isOnTrack(kg, date)
        val entry = WeighIn(date, kg, expected, onTrack, System.currentTimeMillis())
        // Gate unblocks only when on track; an off-track weigh-in blocks for 30 minutes.
        context.dataStore.edit(RecordWeighInEdit(date, kg, onTrack, this, entry))
        backupToCloud()
        return entry
    }

    /** Nakon lokalne promjene — šalje snapshot na Humanitics, uz zaštitu od praznog backupa. */
    suspend fun backupToCloud(): HumaniticsApiClient.PushResult {
        // Any exception while reaching the app instance becomes a failed PushResult instead of
        // propagating to the caller.
        val hum = try {
            BritelixApp.instance.humanitics
        } catch (e: Exception) {
            Log.w(TAG, "backup: app nije spreman", e)
            return HumaniticsApiClient.PushResult(false, 0, "app nije spreman")
        }
        // Without a token, nothing touches the network and the result reports failure.
        if (!hum.hasToken()) {
            return HumaniticsApiClient.PushResult(false, 0, "nema Humanitics logina")
        }
        return try {
            val local = snapshot()
            val remotePull = hum.pullSnapshot()
            // A failed pull and a missing body both leave remote empty. BackupGuard therefore also
            // gets pullOk, remoteMissing and hasSnapshotBody, so it can tell those cases apart
            // from a cloud that really holds no weigh-ins.
            val remote = if (remotePull.ok && remotePull.snapshot != null) {
                BritelixSnapshotCodec.decode(remotePull.snapshot).history
            } else {
                emptyList()
            }
            when (
                val decision = BackupGuard.decide(
                    localHistory = local.history,
                    pullOk = remotePull.ok,
                    remoteMissing = remotePull.missing,
                    remoteHistory = remote,
                    hasSnapshotBody = remotePull.snapshot != null,
                )
            ) {
                is BackupDecision.AbortGetFailed -> {
                    Log.w(TAG, "backup preskočen — GET fail: ${remotePull.message}")
                    HumaniticsApiClient.PushResult(
                        false, 0,
                        "Backup nije poslan: cloud nedostupan (${remotePull.message})",
                    )
                }
                is BackupDecision.RestoreNoPush -> {
                    // Cloud history is written locally and reported as success with its count, but
                    // nothing is pushed back.
                    writeHistory(decision.cloud)
                    Log.w(
                        TAG,
                        "backup preskočen — lokal prazan, vraćeno ${decision.cloud.size} s clouda",
                    )
                    HumaniticsApiClient.PushResult(
                        true,
                        decision.cloud.size,
                        "Restore ${decision.cloud.size} vaganja s clouda (prazan backup nije poslan)",
                    )
                }
                is BackupDecision.SkipEmptyLocal -> {
                    Log.w(TAG, "backup preskočen — prazna povijest")
                    HumaniticsApiClient.PushResult(false, 0, "nema vaganja za backup")
                }
                is BackupDecision.MergeThenPush -> {
                    // The merged history is written before pushSnapshot receives this store, so
                    // anything it reads from the store already includes the merge.
                    writeHistory(decision.merged)
                    hum.pushSnapshot(this@WeightStore)
                }
                is BackupDecision.PushLocal -> hum.pushSnapshot(this@WeightStore)
            }
        } catch (e: Exception) {
            // Failures in pulling, decoding, writing or pushing all end here as a failed
            // PushResult carrying the exception message, so callers never see the exception.
            Log.w(TAG, "backup nakon lokalne izmjene", e)
            HumaniticsApiClient.PushResult(false, 0, e.message ?: "backup greška")
        }
    }

    /**
     * The PushResult is discarded, so mutating methods never report backup failures to their
     * callers.
     */
    private suspend fun pushCloudBackup() {
        backupToCloud()
    }

    /**
     * lastOnTrack and morningPromptedDate are read from raw preferences rather than from
     * GateState. GateState.onTrackToday is false whenever the last weigh-in was not today, so it
     * would lose a stored on-track flag from an earlier day.
     */
    fun snapshotForCloud(): CloudSnapshot {
        val state = snapshot()
        val prefs = runBlocking { context.dataStore.data.first() }
        return CloudSnapshot(
            appVersion = "1.1.3",
            plan = state.plan,
            history = state.history,
            setupDone = state.setupDone,
            blockedPackages = state.blockedPackages,
            scaleAddress = state.scaleAddress,
            scaleName = state.scaleName,
            lastWeighDate = state.lastWeighDate,
            lastWeighKg = state.lastWeighKg,
            lastOnTrack = prefs[Keys.LAST_ON_TRACK] ?: false,
            browserBlockedUntilMs = state.browserBlockedUntilMs,
            morningPromptedDate = prefs[Keys.MORNING_PROMPTED_DATE],
        )
    }

    /**
     * Dohvat s clouda — spaja s lokalnim vaganjima (unija).
     * Prazan cloud ne briše lokalnu povijest.
     */
    suspend fun applyCloudSnapshot(raw: JSONObject) {
        // Decodes first and returns before any edit when the cloud has no weigh-ins but local
        // does. If both are empty, the edit still goes ahead and applies the rest of the cloud
        // snapshot.
        val cloud = BritelixSnapshotCodec.decode(raw)
        val local = snapshot()
        if (cloud.history.isEmpty() && local.history.isNotEmpty()) {
            Log.w(
                TAG,
                "restore odbijen — cloud snapshot nema vaganja, lokal ima ${local.history.size}",
            )
            return
        }
        // The union is sorted by date before being handed to the edit, matching the order the
        // other writers keep.
        val toApply = HistoryMerge.union(local.history, cloud.history)
        context.dataStore.edit(CloudSnapshotEdit(cloud, this, toApply.sortedBy { it.date }, local))
        // Progression takes the cloud plan only after the store edit has finished.
        Progression.updateConfig(cloud.plan)
    }

    /**
     * Delegates to deleteWeighIn, which for today's date also clears the block and the
     * morning-prompted marker.
     */
    suspend fun clearTodayWeighIn(date: LocalDate = LocalDate.now()) = deleteWeighIn(date)

    suspend fun updateWeighIn(date: LocalDate, kg: Double): WeighIn {
        val expected = Progression.expectedKg(date)
        val onTrack = Progression.isOnTrack(kg, date)
        val entry = WeighIn(date, kg, expected, onTrack, System.currentTimeMillis())
        // Replaces the first entry with the same date, or appends one, then re-sorts. For today,
        // the pointers are set directly and an on-track result clears the block. An off-track
        // result leaves any existing block untouched. For another date, the pointers are
        // recomputed, so editing yesterday while today exists leaves them on today.
        context.dataStore.edit { prefs ->
            val list = parseHistory(prefs[Keys.HISTORY_JSON]).toMutableList()
            val idx = list.indexOfFirst { it.date == date }
            if (idx >= 0) list[idx] = entry else list.add(entry)
            list.sortBy { it.date }
            prefs[Keys.HISTORY_JSON] = serializeHistory(list)
            if (date == LocalDate.now()) {
                prefs[Keys.LAST_WEIGH_DATE] = date.toString()
                prefs[Keys.LAST_WEIGH_KG] = entry.kg
                prefs[Keys.LAST_ON_TRACK] = onTrack
                if (onTrack) prefs[Keys.BLOCKED_UNTIL] = 0L
            } else {
                applyLatestWeighPointers(prefs, list)
            }
        }
        pushCloudBackup()
        return entry
    }

    /**
     * The filter removes every entry with that date, including duplicates.
     */
    suspend fun deleteWeighIn(date: LocalDate) {
        context.dataStore.edit { prefs ->
            val list = parseHistory(prefs[Keys.HISTORY_JSON]).filter { it.date != date }
            prefs[Keys.HISTORY_JSON] = serializeHistory(list)
            // Deleting today's weigh-in lifts any block and removes the prompted marker, so
            // wasMorningPromptedToday reads false again.
            if (date == LocalDate.now()) {
                prefs[Keys.BLOCKED_UNTIL] = 0L
                prefs.remove(Keys.MORNING_PROMPTED_DATE)
            }
            // With an empty remaining list, the pointer keys are removed rather than left stale.
            applyLatestWeighPointers(prefs, list)
        }
        pushCloudBackup()
    }

    /**
     * maxByOrNull picks the newest date, so the input need not be sorted. BLOCKED_UNTIL is never
     * touched here.
     */
    internal fun applyLatestWeighPointers(
        prefs: MutablePreferences,
        history: List<WeighIn>,
    ) {
        val latest = history.maxByOrNull { it.date }
        if (latest != null) {
            prefs[Keys.LAST_WEIGH_DATE] = latest.date.toString()
            prefs[Keys.LAST_WEIGH_KG] = latest.kg
            prefs[Keys.LAST_ON_TRACK] = latest.onTrack
        } else {
            prefs.remove(Keys.LAST_WEIGH_DATE)
            prefs.remove(Keys.LAST_WEIGH_KG)
            prefs.remove(Keys.LAST_ON_TRACK)
        }
    }

    fun blockedPackages(): Set<String> = snapshot().blockedPackages

    /**
     * Null or blank names are never blocked, and ALLOWED_ALWAYS wins over the blocked set. Each
     * call performs a full blocking snapshot.
     */
    fun isPackageBlocked(packageName: String?): Boolean {
        if (packageName.isNullOrBlank()) return false
        if (BlockedApps.ALLOWED_ALWAYS.contains(packageName)) return false
        return blockedPackages().contains(packageName)
    }

    suspend fun setPackageBlocked(packageName: String, blocked: Boolean) {
        // ensureBlockedInit seeds the defaults on first use, so toggling one package extends the
        // default set instead of starting from an empty one.
        context.dataStore.edit { prefs ->
            ensureBlockedInit(prefs)
            val set = (prefs[Keys.BLOCKED_PACKAGES] ?: BlockedApps.DEFAULT_BLOCKED).toMutableSet()
            if (blocked) set.add(packageName) else set.remove(packageName)
            prefs[Keys.BLOCKED_PACKAGES] = set
            prefs[Keys.BLOCKED_INITIALIZED] = true
        }
        pushCloudBackup()
    }

    suspend fun saveScale(address: String, name: String) {
        context.dataStore.edit(SaveScaleEdit(address, name))
        pushCloudBackup()
    }

    fun planConfig(): PlanConfig {
        // Blocking read, like snapshot.
        val p = runBlocking { context.dataStore.data.first() }
        return toPlanConfig(p)
    }

    /**
     * Saves to the store, then updates Progression, then backs up. Weigh-ins recorded afterwards
     * are judged against the new plan.
     */
    suspend fun savePlan(plan: PlanConfig) {
        context.dataStore.edit(SavePlanEdit(plan))
        Progression.updateConfig(plan)
        pushCloudBackup()
    }

    /**
     * Each field falls back on its own to the PlanConfig() default when missing. An unparsable
     * start date string becomes null via runCatching and takes the default too.
     */
    private fun toPlanConfig(p: Preferences): PlanConfig {
        val d = PlanConfig()
        return PlanConfig(
            startDate = p[Keys.PLAN_START_DATE]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                ?: d.startDate,
            startKg = p[Keys.PLAN_START_KG] ?: d.startKg,
            intakeKcal = (p[Keys.PLAN_INTAKE] ?: d.intakeKcal.toLong()).toInt(),
            stepsGoal = (p[Keys.PLAN_STEPS] ?: d.stepsGoal.toLong()).toInt(),
            heightCm = (p[Keys.PLAN_HEIGHT] ?: d.heightCm.toLong()).toInt(),
            age = (p[Keys.PLAN_AGE] ?: d.age.toLong()).toInt(),
            male = p[Keys.PLAN_MALE] ?: d.male,
            horizonDays = (p[Keys.PLAN_HORIZON] ?: d.horizonDays.toLong()).toInt(),
        )
    }

    /**
     * True while an off-track weigh-in from today has a block timestamp in the future. Otherwise
     * the result depends on needsMorningWeigh. For example, at 07:30 with no weigh-in today this
     * returns true. After an off-track weigh-in whose block has expired it returns false, because
     * weighedToday makes needsMorningWeigh false.
     */
    fun isBrowserBlockedNow(): Boolean {
        val s = snapshot()
        val now = System.currentTimeMillis()
        if (s.weighedToday && !s.onTrackToday && s.browserBlockedUntilMs > now) return true
        return needsMorningWeigh()
    }

    fun needsMorningWeigh(): Boolean {
        // Uses the device's local clock. Any hour from 6 onward counts, so an unweighed day stays
        // blocked until midnight.
        val hour = LocalTime.now().hour
        // Do 06:00 ne nagovaraj
        if (hour < 6) return false
        return !snapshot().weighedToday
    }

    private fun ensureBlockedInit(prefs: MutablePreferences) {
        // Seeds only while the flag is not true, so a user-emptied set is never refilled.
        if (prefs[Keys.BLOCKED_INITIALIZED] != true) {
            prefs[Keys.BLOCKED_PACKAGES] = BlockedApps.DEFAULT_BLOCKED
            prefs[Keys.BLOCKED_INITIALIZED] = true
        }
    }

    internal fun toGateState(prefs: Preferences): GateState {
        val today = LocalDate.now().toString()
        val date = prefs[Keys.LAST_WEIGH_DATE]
        // Plain string equality against today's ISO date, so a weigh-in stored yesterday reads as
        // not weighed today.
        val weighedToday = date == today
        // onTrackToday below also requires weighedToday, so yesterday's on-track flag never
        // carries over.
        val onTrack = prefs[Keys.LAST_ON_TRACK] ?: false
        val blockedUntil = prefs[Keys.BLOCKED_UNTIL] ?: 0L
        val kg = prefs[Keys.LAST_WEIGH_KG]
        val history = parseHistory(prefs[Keys.HISTORY_JSON])
        val setupDone = prefs[Keys.SETUP_DONE] ?: false
        // The stored set is used only once the initialized flag is true; before that, defaults
        // apply even if a set exists.
        val blocked = if (prefs[Keys.BLOCKED_INITIALIZED] == true) {
            prefs[Keys.BLOCKED_PACKAGES] ?: BlockedApps.DEFAULT_BLOCKED
        } else {
            BlockedApps.DEFAULT_BLOCKED
        }
        return GateState(
            weighedToday = weighedToday,
            onTrackToday = weighedToday && onTrack,
            browserBlockedUntilMs = blockedUntil,
            lastWeighKg = kg,
            lastWeighDate = date?.let { LocalDate.parse(it) },
            history = history,
            setupDone = setupDone,
            blockedPackages = blocked,
            scaleAddress = prefs[Keys.SCALE_ADDRESS],
            scaleName = prefs[Keys.SCALE_NAME],
            plan = toPlanConfig(prefs),
        )
    }

    /**
     * Null or blank input gives an empty list. Any malformed element makes the whole result empty,
     * not just the entries parsed before it.
     */
    internal fun parseHistory(json: String?): List<WeighIn> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        WeighIn(
                            date = LocalDate.parse(o.getString("date")),
                            kg = o.getDouble("kg"),
                            expectedKg = o.getDouble("expected"),
                            onTrack = o.getBoolean("onTrack"),
                            epochMs = o.optLong("epoch", 0L),
                        )
                    )
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Field names must match those parseHistory reads. Entries keep the order they are given in.
     */
    internal fun serializeHistory(list: List<WeighIn>): String {
        val arr = JSONArray()
        list.forEach { w ->
            arr.put(
                JSONObject()
                    .put("date", w.date.toString())
                    .put("kg", w.kg)
                    .put("expected", w.expectedKg)
                    .put("onTrack", w.onTrack)
                    .put("epoch", w.epochMs)
            )
        }
        return arr.toString()
    }

    private suspend fun writeHistory(history: List<WeighIn>) {
        // Sorts, then writes history and pointers in one edit, so readers never see them disagree.
        // The block and the prompted marker are left unchanged.
        val sorted = history.sortedBy { it.date }
        context.dataStore.edit { prefs ->
            prefs[Keys.HISTORY_JSON] = serializeHistory(sorted)
            applyLatestWeighPointers(prefs, sorted)
        }
    }

    /**
     * Povuci s clouda i spoji u DataStore (nikad ne briši lokal).
     * Ne zove backupToCloud.
     */
    suspend fun pullAndMergeFromCloud(): String {
        // Returns a user-facing message in every case and never pushes.
        val hum = try {
            BritelixApp.instance.humanitics
        } catch (_: Exception) {
            return "Humanitics nije spreman"
        }
        if (!hum.hasToken()) {
            return "Nema Humanitics logina — prijavi se u Postavkama pa Restore"
        }
        val pull = hum.pullSnapshot()
        if (!pull.ok || pull.snapshot == null) {
            return pull.message
        }
        val cloud = BritelixSnapshotCodec.decode(pull.snapshot)
        val localCount = snapshot().history.size
        // An empty cloud stops the merge even when local is empty too, which is stricter than
        // calling applyCloudSnapshot directly.
        if (cloud.history.isEmpty()) {
            return "Cloud nema vaganja (lokalno $localCount) — PUT nije poslan"
        }
        // Passes the raw JSON on, so applyCloudSnapshot decodes it a second time.
        applyCloudSnapshot(pull.snapshot)
        val after = snapshot().history.size
        // Only counts are compared. For example, 10 local entries with a union of 12 reports 12,
        // formerly 10, while an equal count reports that local is already in sync.
        return if (after > localCount) {
            "Povučeno s Humaniticsa: $after vaganja (bilo $localCount)"
        } else {
            "Cloud: $after vaganja (lokal već usklađen)"
        }
    }

    /**
     * Ako postoji Humanitics login, povuci i spoji s clouda; inače null.
     */
    suspend fun recoverFromCloudIfNeeded(): String? {
        // Null when the app is not ready or there is no token; otherwise the message from
        // pullAndMergeFromCloud.
        val hum = try {
            BritelixApp.instance.humanitics
        } catch (_: Exception) {
            return null
        }
        if (!hum.hasToken()) return null
        return pullAndMergeFromCloud()
    }

    /** Import starih vaganja u lokalni DataStore, zatim backup na cloud. */
    suspend fun importHistory(extra: List<WeighIn>): Int {
        if (extra.isEmpty()) return 0
        // added is the growth of the union. For example, 5 local entries plus 3 extra that union
        // to 7 gives 2. Nothing is written or backed up when added is 0 or less.
        val before = snapshot().history.size
        val merged = HistoryMerge.union(snapshot().history, extra)
        val added = merged.size - before
        if (added <= 0) return 0
        writeHistory(merged)
        // The backup result is ignored; the returned count reflects only the local write.
        backupToCloud()
        return added
    }

    companion object {
        private const val TAG = "BritelixStore"
    }
}
