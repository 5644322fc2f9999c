/*
 * Polls until cancelled. Permissions are rechecked every 1.5 s, while health data and, with a
 * token, the latest intake refresh every tenth tick, about every 15 s.
 */
package com.britelix.gate

import kotlinx.coroutines.delay

internal suspend fun MainActivity.pollStatus() {
    if (BritelixApp.instance.humanitics.hasToken()) {
        BritelixApp.instance.humanitics.refreshLatestIntake()
    }

    var tick = 0
    while (true) {
        refreshPermissions()
        if (tick % 10 == 0) {
            val hm = BritelixApp.instance.health
            hm.refresh(BritelixApp.instance.store.planConfig().stepsGoal)
            if (BritelixApp.instance.humanitics.hasToken()) {
                BritelixApp.instance.humanitics.refreshLatestIntake()
            }
        }
        tick++
        delay(1_500)
    }
}
