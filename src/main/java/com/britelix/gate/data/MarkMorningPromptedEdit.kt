/*
 * A preferences edit that records the date on which the morning prompt was shown.
 */
package com.britelix.gate.data

import androidx.datastore.preferences.core.MutablePreferences
import java.time.LocalDate

internal class MarkMorningPromptedEdit(
    private val date: LocalDate,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Stored as ISO-8601 date text from LocalDate.toString.
        prefs[WeightStore.Keys.MORNING_PROMPTED_DATE] = date.toString()
    }
}
