/*
 * A preferences edit that writes the scale address and name as a pair.
 */
package com.britelix.gate.data

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the paired scale's address and name. */
internal class SaveScaleEdit(
    private val address: String,
    private val name: String,
) : suspend (MutablePreferences) -> Unit {
    /**
     * Both keys are always overwritten together, so they cannot refer to different scales.
     */
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[WeightStore.Keys.SCALE_ADDRESS] = address
        prefs[WeightStore.Keys.SCALE_NAME] = name
    }
}
