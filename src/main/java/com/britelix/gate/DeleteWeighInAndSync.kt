/*
 * Deletes one date's weigh-in, then resyncs the gate service and shows a short toast with that
 * date.
 */
package com.britelix.gate

import android.widget.Toast

import com.britelix.gate.data.WeightStore

import java.time.LocalDate

internal suspend fun deleteWeighInAndSync(
    store: WeightStore,
    date: LocalDate,
    activity: MainActivity,
) {
    store.deleteWeighIn(date)
    // Runs only after the delete has returned.
    activity.syncGateService()
    Toast.makeText(activity, "Obrisano vaganje $date", Toast.LENGTH_SHORT).show()
}
