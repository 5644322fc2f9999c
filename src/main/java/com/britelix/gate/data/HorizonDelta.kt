package com.britelix.gate.data

/** Delta horizonta: očekivana vs stvarna težina. */
data class HorizonDelta(
    val label: String,
    val expectedKg: Double,
    val actualKg: Double?,
    val days: Int,
) {
    /**
     * Null without an actual weight; positive means above expected.
     */
    val gap: Double?
        get() = actualKg?.let { round2(it - expectedKg) }
}
