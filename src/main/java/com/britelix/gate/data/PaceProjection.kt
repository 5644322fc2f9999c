/*
 * Immutable result of one weight-pace projection; planned rate, remaining days and theoretical end
 * are never null, others may be.
 */
package com.britelix.gate.data

data class PaceProjection(
    val theoreticalEndKg: Double,
    val projectedEndKg: Double?,
    val planFromNowEndKg: Double?,
    val remainingDays: Int,
    val actualDailyRateKg: Double?,
    val recentDailyRateKg: Double?,
    val plannedDailyRateKg: Double,
    val daysToGoal: Int?,
    val gapAtHorizonKg: Double?,
)
