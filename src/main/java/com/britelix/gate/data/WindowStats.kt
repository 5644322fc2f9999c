package com.britelix.gate.data

/** Weigh-ins inside a window of [days] ending today; null where the window has too few entries. */
data class WindowStats(
    val days: Int,
    val count: Int,
    val avgKg: Double?,
    val changeKg: Double?,
    val dailyRateKg: Double?,
    val avgDeviationKg: Double?,
)
