/*
 * Handles the granted Health Connect permission set. It refreshes health state and checks the read
 * and write groups, and only when writing is allowed does it sync stored weight history before
 * showing status toasts.
 */
package com.britelix.gate

import android.widget.Toast

internal suspend fun MainActivity.onHealthPermissionResult(granted: Set<String>) {
    val hm = BritelixApp.instance.health
    hm.refresh()
    val canRead = granted.containsAll(hm.readPermissions)
    val canWrite = granted.containsAll(hm.writePermissions)
    // Without write access no weighings are pushed, and only one status toast appears.
    if (!canWrite) {
        val msg = when {
            canRead && canWrite -> "Health Connect OK (čitanje + težina → HC)"
            canRead -> "HC: koraci/kcal OK — dopusti još Write Weight"
            else -> "Bez dozvole Britelix ne vidi korake/kcal"
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        return
    }
    val store = BritelixApp.instance.store
    val history = store.snapshot().history
    val synced = hm.syncWeights(history)
    // A zero count skips this toast, but the status toast below still shows.
    if (synced > 0) {
        Toast.makeText(
            this,
            "HC: $synced vaganja objavljeno (Humanitics može povući)",
            Toast.LENGTH_LONG,
        ).show()
    }
    val msg = when {
        canRead && canWrite -> "Health Connect OK (čitanje + težina → HC)"
        canRead -> "HC: koraci/kcal OK — dopusti još Write Weight"
        else -> "Bez dozvole Britelix ne vidi korake/kcal"
    }
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
