/*
 * Records a weigh-in, marks setup done and copies the entry to Health Connect, then moves the
 * activity to a result screen.
 */
package com.britelix.gate

import com.britelix.gate.data.WeightStore
import com.britelix.gate.service.GateWatchService

internal suspend fun recordWeighInAndSetup(store: WeightStore, kg: Double, activity: MainActivity) {
    val entry = store.recordWeighIn(kg)
    store.markSetupDone()
    BritelixApp.instance.health.writeWeighIn(entry)
    val humanitics = BritelixApp.instance.humanitics
    // Without a token, the intake refresh is skipped.
    if (humanitics.hasToken()) {
        humanitics.refreshLatestIntake()
    }
    activity.scale.stop()
    activity.setBrowsing(true)
    activity.setUnlocked(false)
    // entry.onTrack picks result_ok or result_no, and the branch below uses the same flag.
    activity.setUiMode(if (entry.onTrack) "result_ok" else "result_no")
    // On track stops the watch service; off track starts it if needed.
    if (entry.onTrack) {
        GateWatchService.stop(activity)
    } else {
        GateWatchService.startIfNeeded(activity)
    }
}
