/*
 * Overwrites one date's weigh-in, resyncs the gate service and toasts the new weight.
 */
package com.britelix.gate

import android.widget.Toast

import com.britelix.gate.data.WeightStore

import java.time.LocalDate

internal suspend fun updateWeighInAndSync(
    store: WeightStore,
    date: LocalDate,
    kg: Double,
    activity: MainActivity,
) {
    store.updateWeighIn(date, kg)
    activity.syncGateService()
    // %.1f keeps one decimal in the default locale, so 82.46 shows as 82.5 or 82,5.
    Toast.makeText(activity, "Vaganje $date: %.1f kg".format(kg), Toast.LENGTH_SHORT).show()
}
