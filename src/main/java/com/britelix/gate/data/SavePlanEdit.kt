/*
 * A preferences edit that copies every PlanConfig field into its own key. Because all eight writes
 * happen inside one edit transaction, readers never see a plan with only some of its fields
 * updated.
 */
package com.britelix.gate.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes the whole plan (weight/intake/steps/height/age/sex/date/horizon)
 * in a single edit.
 */
internal class SavePlanEdit(
    private val plan: PlanConfig,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[WeightStore.Keys.PLAN_START_KG] = plan.startKg
        // The Int fields are widened to Long because these keys store Long values.
        prefs[WeightStore.Keys.PLAN_INTAKE] = plan.intakeKcal.toLong()
        prefs[WeightStore.Keys.PLAN_STEPS] = plan.stepsGoal.toLong()
        prefs[WeightStore.Keys.PLAN_HEIGHT] = plan.heightCm.toLong()
        prefs[WeightStore.Keys.PLAN_AGE] = plan.age.toLong()
        prefs[WeightStore.Keys.PLAN_MALE] = plan.male
        // The start date is stored as ISO-8601 text.
        prefs[WeightStore.Keys.PLAN_START_DATE] = plan.startDate.toString()
        prefs[WeightStore.Keys.PLAN_HORIZON] = plan.horizonDays.toLong()
    }
}
