/*
 * Logs in to Humanitics, then reconciles local weighings with the cloud. A non-empty local history
 * is backed up, an empty one is restored from a cloud snapshot, and a first backup is made when
 * the cloud has none. Each path ends in one toast.
 */
package com.britelix.gate

import android.widget.Toast

import com.britelix.gate.data.WeightStore

internal suspend fun MainActivity.loginHumanitics(email: String, password: String, store: WeightStore) {
    val humanitics = BritelixApp.instance.humanitics
    if (!humanitics.login(email, password)) {
        Toast.makeText(
            this@loginHumanitics,
            humanitics.state.value.message,
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    // Local data takes priority: when history exists it is pushed up, and no cloud copy is pulled.
    if (store.snapshot().history.isNotEmpty()) {
        val push = store.backupToCloud()
        humanitics.refreshYesterdayIntake()
        Toast.makeText(
            this@loginHumanitics,
            if (push.ok) push.message else "Spojeno (backup: ${push.message})",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    val pull = humanitics.pullSnapshot()
    if (pull.ok && pull.snapshot != null) {
        store.applyCloudSnapshot(pull.snapshot)
        Toast.makeText(
            this@loginHumanitics,
            "Spojeno + restore s Humaniticsa (${store.snapshot().history.size} vaganja)",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    // Only a pull that reports missing data triggers a first backup; other failures just show the
    // pull message.
    if (pull.missing) {
        val push = store.backupToCloud()
        Toast.makeText(
            this@loginHumanitics,
            if (push.ok) "Spojeno + prvi backup" else "Spojeno (backup: ${push.message})",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    Toast.makeText(
        this@loginHumanitics,
        "Spojeno (${pull.message})",
        Toast.LENGTH_LONG,
    ).show()
}
