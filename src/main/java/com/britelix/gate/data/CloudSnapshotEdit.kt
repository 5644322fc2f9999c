/*
 * Builds a DataStore edit that overwrites the local plan, history, setup flag, blocked packages,
 * scale, browser block and morning-prompt entries with values from a cloud snapshot. The edit is
 * passed as the transform of one preferences edit, so all keys change in one transaction. The
 * latest-weigh pointers are set last, through WeightStore, from the history list given to the
 * constructor.
 */
package com.britelix.gate.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Replaces local state with the cloud snapshot. The latest-weigh pointers
 * are recomputed from the written history so they match its rows.
 */
internal class CloudSnapshotEdit(
    private val cloud: CloudSnapshot,
    private val store: WeightStore,
    private val history: List<WeighIn>,
    private val local: GateState,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[WeightStore.Keys.PLAN_START_KG] = cloud.plan.startKg
        // Int plan fields are widened with toLong because these keys store Long values.
        prefs[WeightStore.Keys.PLAN_INTAKE] = cloud.plan.intakeKcal.toLong()
        prefs[WeightStore.Keys.PLAN_STEPS] = cloud.plan.stepsGoal.toLong()
        prefs[WeightStore.Keys.PLAN_HEIGHT] = cloud.plan.heightCm.toLong()
        prefs[WeightStore.Keys.PLAN_AGE] = cloud.plan.age.toLong()
        prefs[WeightStore.Keys.PLAN_MALE] = cloud.plan.male
        prefs[WeightStore.Keys.PLAN_START_DATE] = cloud.plan.startDate.toString()
        prefs[WeightStore.Keys.PLAN_HORIZON] = cloud.plan.horizonDays.toLong()
        // The caller supplies the history list, so the rows written here are the ones the pointers
        // are later computed from.
        prefs[WeightStore.Keys.HISTORY_JSON] = store.serializeHistory(history)
        // Sticky true: a snapshot never clears a locally completed setup.
        prefs[WeightStore.Keys.SETUP_DONE] = cloud.setupDone || local.setupDone
        prefs[WeightStore.Keys.BLOCKED_PACKAGES] = cloud.blockedPackages
        // This flag is set to true even when the cloud list is empty.
        prefs[WeightStore.Keys.BLOCKED_INITIALIZED] = true
        // A null cloud value removes the key instead of keeping the local one, so the snapshot
        // also clears fields.
        if (cloud.scaleAddress != null) {
            prefs[WeightStore.Keys.SCALE_ADDRESS] = cloud.scaleAddress
        } else {
            prefs.remove(WeightStore.Keys.SCALE_ADDRESS)
        }
        if (cloud.scaleName != null) {
            prefs[WeightStore.Keys.SCALE_NAME] = cloud.scaleName
        } else {
            prefs.remove(WeightStore.Keys.SCALE_NAME)
        }
        // The cloud block time replaces any local block, including a later one.
        prefs[WeightStore.Keys.BLOCKED_UNTIL] = cloud.browserBlockedUntilMs
        if (cloud.morningPromptedDate != null) {
            prefs[WeightStore.Keys.MORNING_PROMPTED_DATE] = cloud.morningPromptedDate
        } else {
            prefs.remove(WeightStore.Keys.MORNING_PROMPTED_DATE)
        }
        // Runs after HISTORY_JSON is written, so the pointers come from the same history as the
        // stored rows.
        store.applyLatestWeighPointers(prefs, history)
    }
}
