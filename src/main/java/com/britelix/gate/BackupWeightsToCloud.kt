/*
 * Backs up weights to the cloud, then shows a long toast with the push message on success, else
 * the status message refreshed beforehand.
 */
package com.britelix.gate

import android.widget.Toast

import com.britelix.gate.data.WeightStore

internal suspend fun backupWeightsToCloud(store: WeightStore, activity: MainActivity) {
    val hum = BritelixApp.instance.humanitics
    hum.refreshStatus()
    val push = store.backupToCloud()
    Toast.makeText(
        activity,
        if (push.ok) push.message else hum.state.value.message,
        Toast.LENGTH_LONG,
    ).show()
}
