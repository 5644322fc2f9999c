/*
 * Refreshes Health Connect state against the plan's steps goal; if permission is lacking it
 * launches the request and stops, otherwise it syncs stored weighings and toasts the outcome.
 */
package com.britelix.gate

import android.widget.Toast

import com.britelix.gate.data.HealthMetricsClient

internal suspend fun MainActivity.ensureStepsPermission(client: HealthMetricsClient) {
    client.refresh(BritelixApp.instance.store.planConfig().stepsGoal)
    if (!client.state.value.hasPermission) {
        healthPermissionLauncher.launch(client.permissions)
        return
    }
    val synced = BritelixApp.instance.store.snapshot().let { snap ->
        client.syncWeights(snap.history)
    }
    val msg = buildString {
        append("Health Connect spojen")
        // The sync count is shown only when weight writing is allowed; otherwise the toast asks
        // for that permission.
        if (client.state.value.canWriteWeight) {
            append(" · sync težina: $synced")
        } else {
            append(" · dopusti Write Weight za Humanitics")
        }
    }
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
