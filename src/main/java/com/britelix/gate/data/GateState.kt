package com.britelix.gate.data

import java.time.LocalDate

/** Today's gate state snapshot. */
data class GateState(
    val weighedToday: Boolean,
    val onTrackToday: Boolean,
    val browserBlockedUntilMs: Long,
    val lastWeighKg: Double?,
    val lastWeighDate: LocalDate?,
    val history: List<WeighIn>,
    val setupDone: Boolean,
    val blockedPackages: Set<String>,
    val scaleAddress: String?,
    val scaleName: String?,
    val plan: PlanConfig,
)
