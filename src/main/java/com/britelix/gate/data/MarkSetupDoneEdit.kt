/*
 * A preferences edit that sets the setup-done flag to true and never clears it.
 */
package com.britelix.gate.data

import androidx.datastore.preferences.core.MutablePreferences

internal class MarkSetupDoneEdit : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[WeightStore.Keys.SETUP_DONE] = true
    }
}
