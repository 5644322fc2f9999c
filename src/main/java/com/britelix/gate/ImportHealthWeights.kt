/*
 * Reads weigh-ins from Health Connect and merges any new ones into the store's history, reporting
 * the result in a long toast.
 */
package com.britelix.gate

import android.widget.Toast

import com.britelix.gate.data.WeightStore

internal suspend fun importHealthWeights(store: WeightStore, activity: MainActivity) {
    val extra = BritelixApp.instance.health.readWeighIns()
    // An empty read returns early without touching the store.
    if (extra.isEmpty()) {
        Toast.makeText(
            activity,
            "Health Connect nema težina (dopusti Read Weight)",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    // The returned count decides the message, and both messages read the history size from a fresh
    // snapshot.
    val added = store.importHistory(extra)
    Toast.makeText(
        activity,
        if (added > 0) "HC: +$added dana (ukupno ${store.snapshot().history.size})"
        else "HC: ništa novo · već ima ${store.snapshot().history.size}",
        Toast.LENGTH_LONG,
    ).show()
}
