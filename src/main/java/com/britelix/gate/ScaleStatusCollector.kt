/*
 * Watches scale connection status, and on each Live status saves the first entry of the activity's
 * found-scales list as the stored scale.
 */
package com.britelix.gate

import com.britelix.gate.ble.ForeverScaleClient

import kotlinx.coroutines.flow.FlowCollector

/** Remembers the first found scale once the connection is live. */
internal class ScaleStatusCollector(
    private val activity: MainActivity,
) : FlowCollector<ForeverScaleClient.Status> {
    override suspend fun emit(value: ForeverScaleClient.Status) {
        if (value !is ForeverScaleClient.Status.Live) return
        // Nothing is saved when the list is empty.
        val found = activity.scale.found.value.firstOrNull() ?: return
        BritelixApp.instance.store.saveScale(found.address, found.name)
    }
}
