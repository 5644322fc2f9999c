/*
 * Merges cloud weights into the store and toasts the message the store returns.
 */
package com.britelix.gate

import android.widget.Toast

import com.britelix.gate.data.WeightStore

internal suspend fun pullWeightsFromCloud(store: WeightStore, activity: MainActivity) {
    val msg = store.pullAndMergeFromCloud()
    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
}
