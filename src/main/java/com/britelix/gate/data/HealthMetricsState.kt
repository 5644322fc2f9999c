/*
 * Holds an immutable snapshot of health-data access, step and intake figures, and derives progress
 * toward the step goal.
 */
package com.britelix.gate.data

data class HealthMetricsState(
    val available: Boolean = false,
    val hasPermission: Boolean = false,
    val canWriteWeight: Boolean = false,
    val todaySteps: Long? = null,
    val yesterdaySteps: Long? = null,
    val yesterdayIntakeKcal: Double? = null,
    val stepsGoal: Int = 10000,
    val lastWeightSyncMessage: String? = null,
    val message: String = "Health Connect nije spojen",
) {
    val goal: Int get() = stepsGoal
    /**
     * Null steps count as zero; 12000 of 10000 gives 1.2, which is clamped to 1.
     */
    val progress: Float get() = ((todaySteps ?: 0L).toFloat() / stepsGoal).coerceIn(0f, 1f)
}
