package com.britelix.gate.data

import java.time.LocalDate

/** Everything the cloud backup holds; [BritelixSnapshotCodec] turns it into JSON and back. */
data class CloudSnapshot(
    val appVersion: String,
    val plan: PlanConfig,
    val history: List<WeighIn>,
    val setupDone: Boolean,
    val blockedPackages: Set<String>,
    val scaleAddress: String?,
    val scaleName: String?,
    val lastWeighDate: LocalDate?,
    val lastWeighKg: Double?,
    val lastOnTrack: Boolean,
    val browserBlockedUntilMs: Long,
    val morningPromptedDate: String?,
)
