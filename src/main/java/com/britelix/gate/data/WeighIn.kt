package com.britelix.gate.data

import java.time.LocalDate

/** Jedno mjerenje vage. */
data class WeighIn(
    val date: LocalDate,
    val kg: Double,
    val expectedKg: Double,
    val onTrack: Boolean,
    val epochMs: Long,
)
