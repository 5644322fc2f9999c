package com.britelix.gate.data

import androidx.datastore.preferences.core.MutablePreferences
import java.time.LocalDate

/**
 * Stores a weigh-in: updates the last-weigh pointers, clears the block when
 * on track or blocks for 30 minutes otherwise, and replaces any history
 * entry for the same [date] with [entry], keeping the history sorted by date.
 */
internal class RecordWeighInEdit(
    private val date: LocalDate,
    private val kg: Double,
    private val onTrack: Boolean,
    private val store: WeightStore,
    private val entry: WeighIn,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[WeightStore.Keys.LAST_WEIGH_DATE] = date.toString()
        prefs[WeightStore.Keys.LAST_WEIGH_KG] = kg
        prefs[WeightStore.Keys.LAST_ON_TRACK] = onTrack
        if (onTrack) prefs[WeightStore.Keys.BLOCKED_UNTIL] = 0L
        else prefs[WeightStore.Keys.BLOCKED_UNTIL] = System.currentTimeMillis() + 1_800_000L
        val hist = store.parseHistory(prefs[WeightStore.Keys.HISTORY_JSON]).toMutableList()
        // Removing same-date rows first keeps at most one weigh-in per day.
        hist.removeAll { it.date == date }
        hist.add(entry)
        // The appended entry may be older than existing rows, so sorting restores ascending date
        // order.
        if (hist.size > 1) hist.sortBy { it.date }
        prefs[WeightStore.Keys.HISTORY_JSON] = store.serializeHistory(hist)
    }
}
