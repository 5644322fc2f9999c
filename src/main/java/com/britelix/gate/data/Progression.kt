package com.britelix.gate.data

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.jvm.Volatile
import kotlin.math.round

/**
 * Izvor istine plana: krivulja očekivane težine izračunata iz PlanConfig.
 */
object Progression {

    @Volatile private var config: PlanConfig = PlanConfig()

    @Volatile private var curve: DoubleArray = buildCurve(config)

    fun updateConfig(cfg: PlanConfig) {
        config = cfg
        curve = buildCurve(cfg)
    }

    fun config(): PlanConfig = config

    val startDate: LocalDate get() = config.startDate
    val startKg: Double get() = config.startKg
    val endKg: Double get() = config.endKg()
    val horizonDays: Int get() = config.horizonDays
    val stepsGoal: Int get() = config.stepsGoal
    val intakeKcal: Int get() = config.intakeKcal

    // ---------------- dan/krivulja ----------------

    /** Dan programa za dani datum (0 = prvi dan). Negativno -> 0. */
    fun dayIndex(date: LocalDate = LocalDate.now()): Int =
        ChronoUnit.DAYS.between(startDate, date).toInt().coerceAtLeast(0)

    /** Očekivani kg za dani datum. */
    fun expectedKg(date: LocalDate = LocalDate.now()): Double =
        expectedKgOnDay(dayIndex(date).coerceAtMost(horizonDays))

    fun expectedKgOnDay(day: Int): Double {
        // Days past the horizon return the final planned weight. One read of curve, bounded by its
        // own size, so a config switched meanwhile can't index past it.
        val c = curve
        val d = day.coerceIn(0, c.lastIndex)
        return c[d]
    }

    /** Stvarna vaga je na planu ili ispod plana (tolerancija 0.05 kg). */
    fun isOnTrack(measuredKg: Double, date: LocalDate = LocalDate.now()): Boolean =
        measuredKg <= expectedKg(date) + 0.05

    /** Razlika stvarno − očekivano (negativno = ispod plana = bolje). */
    fun deltaKg(measuredKg: Double, date: LocalDate = LocalDate.now()): Double =
        round1(measuredKg - expectedKg(date))

    // ---------------- brojčani uvidi ----------------

    /** Planirani dnevni gubitak [kg/dan] pri zadanom kg. */
    fun plannedDailyLossKg(atKg: Double = latestWeightOrStart()): Double =
        round2(-config.dailyDeltaKg(atKg))

    /** Planirani dnevni deficit [kcal]. */
    fun plannedDailyDeficit(atKg: Double = latestWeightOrStart()): Double =
        round1(config.dailyDeficitKcal(atKg))

    /** Očekivana promjena kg od fromDay do toDay (prema krivulji). */
    fun expectedChange(fromDay: Int, toDay: Int): Double =
        round2(expectedKgOnDay(toDay) - expectedKgOnDay(fromDay))

    /** Uzorkovana krivulja: (dan, kg). */
    fun curvePoints(steps: Int = 120): List<Pair<Int, Double>> {
        // Integer division lets days repeat: horizonDays 90 with 120 steps maps i = 1 to day 0,
        // and i = steps always maps to horizonDays. steps must be above 0.
        return (0..steps).map { i ->
            val day = (horizonDays * i) / steps
            day to expectedKgOnDay(day)
        }
    }

    /** Prozor od 14 dana oko danas. */
    fun window14(today: LocalDate = LocalDate.now()): List<Pair<LocalDate, Double>> {
        val start = today.minusDays(6)
        // The window covers 6 days before today, today and 7 days after.
        return (0 until 14).map { i ->
            val d = start.plusDays(i.toLong())
            d to expectedKg(d)
        }
    }

    /** Sažetak plana. */
    fun planSummary(): String {
        val c = config
        val loss = plannedDailyLossKg(c.startKg)
        val deficit = plannedDailyDeficit(c.startKg)
        return buildString {
            appendLine("Start: ${c.startKg} kg (${c.startDate})")
            appendLine("BMR≈${round1(c.bmr(c.startKg))} + koraci≈${round1(c.stepsKcal(c.startKg))} − unos ${c.intakeKcal}")
            appendLine("Deficit≈$deficit kcal/dan → ~$loss kg/dan")
            appendLine("Cilj ${c.horizonDays}d: ${round1(c.endKg())} kg")
        }
    }

    // ---------------- internals ----------------

    private fun latestWeightOrStart(): Double = config.startKg

    /**
     * Index d holds the weight after d days, so the array has horizonDays + 1 entries and
     * horizonDays must be at least 0. Each step feeds the updated kg back into dailyDeltaKg, so
     * the daily change follows the falling weight instead of staying fixed.
     */
    private fun buildCurve(cfg: PlanConfig): DoubleArray {
        val n = cfg.horizonDays
        val out = DoubleArray(n + 1)
        var kg = cfg.startKg
        out[0] = kg
        for (d in 1..n) {
            kg += cfg.dailyDeltaKg(kg)
            out[d] = kg
        }
        return out
    }

    /**
     * Example: 72.34 → 723.4 → 723 → 72.3.
     */
    private fun round1(v: Double): Double = round(v * 10) / 10.0
    private fun round2(v: Double): Double = round(v * 100) / 100.0
}
