/*
 * Saves the plan, then refreshes health data with the plan's step goal and shows a short toast.
 */
package com.britelix.gate

import android.widget.Toast

import com.britelix.gate.data.PlanConfig
import com.britelix.gate.data.WeightStore

internal suspend fun savePlanAndRefresh(
    store: WeightStore,
    plan: PlanConfig,
    activity: MainActivity,
) {
    store.savePlan(plan)
    val health = BritelixApp.instance.health
    // Passes the new plan's steps goal, so the refresh runs only after the save.
    health.refresh(plan.stepsGoal)
    Toast.makeText(activity, "Plan spremljen — krivulja preračunata", Toast.LENGTH_SHORT).show()
}
