package com.britelix.gate.data

import java.time.LocalDate

data class PlanConfig(
    val startDate: LocalDate = LocalDate.of(2026, 7, 26),
    val startKg: Double = 180.0,
    val intakeKcal: Int = 2000,
    val stepsGoal: Int = 10000,
    val heightCm: Int = 185,
    val age: Int = 40,
    val male: Boolean = true,
    val horizonDays: Int = 365,
) {
    /**
     * Mifflin-St Jeor in kcal/day; with defaults at 180 kg: 1800 + 1156.25 - 200 + 5 = 2761.25.
     */
    fun bmr(kg: Double): Double {
        val base = 10.0 * kg + 6.25 * heightCm - 5.0 * age
        return if (male) base + 5.0 else base - 161.0
    }

    // Calories burned by walking. Scales with current weight.
    fun stepsKcal(kg: Double, steps: Int = stepsGoal): Double = steps * kg * 0.0005

    // Daily calorie deficit (positive = losing weight).
    fun dailyDeficitKcal(kg: Double, steps: Int = stepsGoal, intake: Int = intakeKcal): Double =
        bmr(kg) + stepsKcal(kg, steps) - intake

    // Daily weight change (kg/day) at a given body weight. Negative = losing.
    // 7700 kcal ≈ 1 kg of body fat.
    fun dailyDeltaKg(kg: Double, steps: Int = stepsGoal, intake: Int = intakeKcal): Double =
        -dailyDeficitKcal(kg, steps, intake) / KCAL_PER_KG

    // Simulated end weight across the horizon with the same parameters.
    fun endKg(): Double {
        var w = startKg
        // Each day's step uses that day's weight, so loss slows as weight falls; horizonDays of
        // zero returns startKg.
        repeat(horizonDays) { w += dailyDeltaKg(w) }
        return w
    }

    companion object {
        const val KCAL_PER_KG = 7700.0
    }
}
