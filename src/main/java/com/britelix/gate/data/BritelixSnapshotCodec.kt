/*
 * Converts a CloudSnapshot to and from a JSON object for cloud sync, holding no state of its own.
 * encode writes every field, capping the weigh-in list and adding a sync timestamp in the device's
 * current zone. decode tolerates missing or malformed input: plan fields fall back one by one to a
 * default PlanConfig, bad weigh-ins are dropped, and the gate fields fall back to the latest
 * weigh-in. Because decode sorts history by date, encoding a decoded snapshot keeps the most
 * recent entries.
 */
package com.britelix.gate.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Encodes/decodes the cloud snapshot.
 *
 * Shape (schema_version 1):
 * {
 *   "schema_version": 1,
 *   "device": { "app_id": "com.britelix.gate", "app_version", "synced_at": "ISO8601" },
 *   "plan": { "start_date","start_kg","intake_kcal","steps_goal","height_cm","age","male","horizon_days" },
 *   "weigh_ins": [ { "date","kg","expected_kg","on_track","recorded_at","epoch_ms" } ],
 *   "settings": { "setup_done","blocked_packages":[...],"scale":{"address","name"} },
 *   "gate": { ... today's gate fields at sync time ... }
 * }
 */
object BritelixSnapshotCodec {

    /**
     * A getter, so the system default zone is read on every access; a zone change takes effect on
     * the next encode.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()

    fun encode(snap: CloudSnapshot): JSONObject {
        val weighIns = JSONArray()
        // takeLast keeps the final 2000 entries in list order, which are the newest only when the
        // list is sorted by date, as decode's output is.
        for (w in snap.history.takeLast(2000)) {
            // Only the readable timestamp is clamped: an epochMs of -5 gives the epoch instant in
            // recorded_at, while epoch_ms below still stores -5.
            val recordedAt = Instant.ofEpochMilli(w.epochMs.coerceAtLeast(0))
                .atZone(zone)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            weighIns.put(
                JSONObject()
                    .put("date", w.date.toString())
                    .put("kg", w.kg)
                    .put("expected_kg", w.expectedKg)
                    .put("on_track", w.onTrack)
                    .put("recorded_at", recordedAt)
                    .put("epoch_ms", w.epochMs)
            )
        }
        val p = snap.plan
        // With org.json, putting a null value removes the key, so a null last_weigh_date, scale
        // address or name is simply absent; decode reads absent keys as blank strings and turns
        // them back into null.
        return JSONObject()
            .put("schema_version", HumaniticsApiClient.SCHEMA_VERSION)
            .put("device", JSONObject()
                .put("app_id", "com.britelix.gate")
                .put("app_version", snap.appVersion)
                .put("synced_at", ZonedDateTime.now(zone)
                    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)))
            .put("plan", JSONObject()
                .put("start_date", p.startDate.toString())
                .put("start_kg", p.startKg)
                .put("intake_kcal", p.intakeKcal)
                .put("steps_goal", p.stepsGoal)
                .put("height_cm", p.heightCm)
                .put("age", p.age)
                .put("male", p.male)
                .put("horizon_days", p.horizonDays))
            .put("weigh_ins", weighIns)
            .put("settings", JSONObject()
                .put("setup_done", snap.setupDone)
                .put("blocked_packages", JSONArray(snap.blockedPackages.toList()))
                .put("scale", JSONObject()
                    .put("address", snap.scaleAddress)
                    .put("name", snap.scaleName)))
            .put("gate", JSONObject()
                .put("last_weigh_date", snap.lastWeighDate?.toString())
                .put("last_weigh_kg", snap.lastWeighKg)
                .put("last_on_track", snap.lastOnTrack)
                .put("browser_blocked_until_ms", snap.browserBlockedUntilMs)
                .put("morning_prompted_date", snap.morningPromptedDate))
    }

    /** Best-effort decode; missing or malformed fields fall back to defaults. */
    fun decode(json: JSONObject): CloudSnapshot {
        // No plan object means the whole default PlanConfig is used; a present object falls back
        // to the default only field by field.
        val planObj = json.optJSONObject("plan")
        val def = PlanConfig()
        val plan = if (planObj != null) {
            PlanConfig(
                startDate = planObj.optString("start_date").takeIf { it.isNotBlank() }
                    ?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: def.startDate,
                startKg = planObj.optDouble("start_kg", def.startKg),
                intakeKcal = planObj.optInt("intake_kcal", def.intakeKcal),
                stepsGoal = planObj.optInt("steps_goal", def.stepsGoal),
                heightCm = planObj.optInt("height_cm", def.heightCm),
                age = planObj.optInt("age", def.age),
                male = planObj.optBoolean("male", def.male),
                horizonDays = planObj.optInt("horizon_days", def.horizonDays),
            )
        } else def

        val history = mutableListOf<WeighIn>()
        val arr = json.optJSONArray("weigh_ins")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Entries that are not objects, lack a parseable date or have a missing, NaN or
                // infinite kg are skipped, not defaulted.
                val o = arr.optJSONObject(i) ?: continue
                val date = o.optString("date").takeIf { it.isNotBlank() }
                    ?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: continue
                val kg = o.optDouble("kg", Double.NaN)
                if (kg.isNaN() || kg.isInfinite()) continue
                // expected_kg defaults to kg itself, so a missing on_track then computes as true
                // (80.0 <= 80.0 + 0.05); with expected 79.96 it is also true, since 80.0 <= 80.01.
                val expected = o.optDouble("expected_kg", kg)
                history += WeighIn(
                    date = date,
                    kg = kg,
                    expectedKg = expected,
                    onTrack = o.optBoolean("on_track", kg <= expected + 0.05),
                    epochMs = o.optLong("epoch_ms", 0L),
                )
            }
        }
        // Sorting is stable, so entries with the same date keep their stored order and none are
        // merged.
        history.sortBy { it.date }

        val settings = json.optJSONObject("settings")
        val blocked = mutableSetOf<String>()
        if (settings != null) {
            val pkgs = settings.optJSONArray("blocked_packages")
            if (pkgs != null) for (i in 0 until pkgs.length()) {
                // Blank names are dropped and duplicates collapse in the set.
                pkgs.optString(i).takeIf { it.isNotBlank() }?.let(blocked::add)
            }
        }
        val scale = settings?.optJSONObject("scale")
        val gate = json.optJSONObject("gate")

        // optString yields the text null for a JSON null, so that text counts as absent just like
        // a blank string.
        val lastWeighDate = gate?.optString("last_weigh_date")?.takeIf { it.isNotBlank() && it != "null" }
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        // isNull is true for both a missing key and a JSON null, and either leads to the history
        // fallback below.
        val lastWeighKg = if (gate != null && !gate.isNull("last_weigh_kg")) gate.optDouble("last_weigh_kg") else null
        val device = json.optJSONObject("device")

        // An empty or missing blocked list decodes to BlockedApps.DEFAULT_BLOCKED, so an
        // explicitly empty list does not survive a round trip.
        return CloudSnapshot(
            appVersion = device?.optString("app_version").orEmpty().ifBlank { "1.0.0" },
            plan = plan,
            history = history,
            setupDone = settings?.optBoolean("setup_done", false) ?: false,
            blockedPackages = if (blocked.isEmpty()) BlockedApps.DEFAULT_BLOCKED else blocked,
            scaleAddress = scale?.optString("address")?.takeIf { it.isNotBlank() && it != "null" },
            scaleName = scale?.optString("name")?.takeIf { it.isNotBlank() && it != "null" },
            lastWeighDate = lastWeighDate ?: history.maxByOrNull { it.date }?.date,
            lastWeighKg = lastWeighKg ?: history.maxByOrNull { it.date }?.kg,
            lastOnTrack = (if (gate != null && !gate.isNull("last_on_track")) gate.optBoolean("last_on_track") else null)
                ?: history.maxByOrNull { it.date }?.onTrack ?: false,
            browserBlockedUntilMs = gate?.optLong("browser_blocked_until_ms", 0L) ?: 0L,
            morningPromptedDate = gate?.optString("morning_prompted_date")?.takeIf { it.isNotBlank() && it != "null" },
        )
    }
}
