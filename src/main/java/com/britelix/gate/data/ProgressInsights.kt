/*
 * Compares logged weigh-ins with the planned weight curve from Progression. It produces
 * planned-versus-actual changes over fixed horizons, statistics for a trailing window of days, a
 * pace projection to the end of the plan, sampled points of that projection, and a text summary of
 * yesterday's energy balance. horizons and projection take the latest weight and its date as
 * separate arguments rather than reading them from history. projection calls windowStats for a
 * 14-day recent rate. All results are rounded with round1, round2 or round3.
 */
package com.britelix.gate.data

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.round

object ProgressInsights {
    const val HISTORY_PAGE_SIZE = 20

    fun horizons(
        history: List<WeighIn>,
        lastKg: Double?,
        lastDate: LocalDate?,
        today: LocalDate = LocalDate.now()
    ): List<HorizonDelta> {
        // With no last weigh-in date, every horizon is measured back from today.
        val ref = lastDate ?: today
        fun actualChange(daysBack: Int): Double? {
            if (lastKg == null) return null
            val target = ref.minusDays(daysBack.toLong())
            // The base weigh-in is the latest one on or before the target date; failing that, the
            // earliest one before ref. Example: ref is June 10 and daysBack is 7, so the target is
            // June 3; with entries only on June 5 and June 8, June 5 is chosen.
            val base = history.filter { it.date <= target }.maxByOrNull { it.date }
                ?: history.filter { it.date < ref }.minByOrNull { it.date }
            // With no earlier weigh-in at all, the change is measured from the plan's starting
            // weight.
            val baseKg = base?.kg ?: Progression.startKg
            return round2(lastKg - baseKg)
        }
        fun expectedChange(daysBack: Int): Double {
            val toIdx = Progression.dayIndex(ref).coerceAtMost(Progression.horizonDays)
            // Clamped at 0 so early in the plan the span just shortens. Example: toIdx 3 with
            // daysBack 7 gives the span 0..3.
            val fromIdx = (toIdx - daysBack).coerceAtLeast(0)
            return Progression.expectedChange(fromIdx, toIdx)
        }
        return listOf(
            HorizonDelta("1 dan", expectedChange(1), actualChange(1), 1),
            HorizonDelta("7 dana", expectedChange(7), actualChange(7), 7),
            HorizonDelta("14 dana", expectedChange(14), actualChange(14), 14),
            HorizonDelta(
                label = "340 dana",
                expectedKg = Progression.expectedChange(0, 340.coerceAtMost(Progression.horizonDays)),
                actualKg = lastKg?.let { round2(it - Progression.startKg) },
                days = 340
            )
        )
    }

    fun windowStats(
        history: List<WeighIn>,
        today: LocalDate,
        days: Int
    ): WindowStats {
        // The window includes today, so 14 days reaches back to today minus 13.
        val from = today.minusDays((days - 1).toLong())
        val window = history
            .filter { it.date >= from && it.date <= today }
            .sortedBy { it.date }
        val first = window.firstOrNull()
        val last = window.lastOrNull()
        val spanDays = if (first != null && last != null) {
            // A floor of 1 keeps the rate division from dividing by zero.
            ChronoUnit.DAYS.between(first.date, last.date).toInt().coerceAtLeast(1)
        } else null
        val change = when {
            // A change needs weigh-ins on two different dates; a single day gives null.
            first != null && last != null && first.date != last.date -> round2(last.kg - first.kg)
            else -> null
        }
        val rate = when {
            change != null && spanDays != null -> round3(change / spanDays.toDouble())
            else -> null
        }
        return WindowStats(
            days = days,
            count = window.size,
            avgKg = window.takeIf { it.isNotEmpty() }?.let { round2(it.map { w -> w.kg }.average()) },
            changeKg = change,
            dailyRateKg = rate,
            avgDeviationKg = window.takeIf { it.isNotEmpty() }?.let { list ->
                round2(list.map { it.kg - it.expectedKg }.average())
            }
        )
    }

    fun projection(
        history: List<WeighIn>,
        lastKg: Double?,
        lastDate: LocalDate?,
        today: LocalDate = LocalDate.now()
    ): PaceProjection {
        val todayIdx = Progression.dayIndex(today).coerceAtMost(Progression.horizonDays)
        val daysRemaining = (Progression.horizonDays - todayIdx).coerceAtLeast(0)
        val target = Progression.endKg
        val plannedRate = Progression.expectedChange(
            todayIdx,
            (todayIdx + 1).coerceAtMost(Progression.horizonDays)
        )
        val refDate = lastDate ?: today

        val allTimeRate = if (lastKg != null) {
            // Example: startKg 100, lastKg 97 and day index 30 give a rate of -0.1 kg/day.
            val span = Progression.dayIndex(refDate).coerceAtLeast(1)
            round3((lastKg - Progression.startKg) / span.toDouble())
        } else null

        val recentStats = windowStats(history, today, 14)
        val recentRate = recentStats.dailyRateKg
        // The projection uses the all-time rate; the 14-day rate is only reported.
        val rateForProjection = allTimeRate
        val projectedAtTarget = if (lastKg != null && rateForProjection != null) {
            // Extrapolates over the days remaining from today, not from lastDate.
            round1(lastKg + rateForProjection * daysRemaining.toDouble())
        } else null

        val plannedPathAtTarget = lastKg?.let { round1(it + Progression.expectedChange(todayIdx, Progression.horizonDays)) }

        val daysToTarget = when {
            lastKg == null || rateForProjection == null -> null
            lastKg <= target -> 0
            // A rate above -0.001 kg/day never reaches the target, so the result is null. Example:
            // lastKg 90, target 85 and rate -0.1 give 50 days.
            rateForProjection >= -0.001 -> null
            else -> (((lastKg - target) / -rateForProjection)).toInt().coerceAtLeast(0)
        }

        return PaceProjection(
            theoreticalEndKg = round1(target),
            projectedEndKg = projectedAtTarget,
            planFromNowEndKg = plannedPathAtTarget,
            remainingDays = daysRemaining,
            actualDailyRateKg = allTimeRate,
            recentDailyRateKg = recentRate,
            plannedDailyRateKg = plannedRate,
            daysToGoal = daysToTarget,
            gapAtHorizonKg = if (projectedAtTarget != null) round1(projectedAtTarget - target) else null
        )
    }

    fun projectedCurve(
        lastKg: Double,
        lastDate: LocalDate,
        dailyRateKg: Double,
        steps: Int = 40
    ): List<Pair<Int, Double>> {
        val startDay = Progression.dayIndex(lastDate).coerceIn(0, Progression.horizonDays)
        val remaining = Progression.horizonDays - startDay
        // At or past the plan's horizon, the curve is a single point.
        if (remaining <= 0) return listOf(startDay to lastKg)
        return (0..steps).map { i ->
            val day = startDay + (remaining * i) / steps
            val kg = lastKg + dailyRateKg * (day - startDay)
            day to kg
        }
    }

    fun yesterdayBalance(
        weightKg: Double,
        actualSteps: Long?,
        actualIntake: Double?,
        plan: PlanConfig
    ): String {
        // Missing actual values fall back to the plan's goals for the calculation.
        val steps = actualSteps?.toInt() ?: plan.stepsGoal
        val intake = actualIntake?.toInt() ?: plan.intakeKcal
        val deficit = plan.dailyDeficitKcal(weightKg, steps, intake)
        // ~7700 kcal po kilogramu
        val deltaKg = -deficit / PlanConfig.KCAL_PER_KG
        val planned = plan.dailyDeficitKcal(weightKg)
        val stepsStr = actualSteps?.toString() ?: "—"
        // Missing values are shown as a dash, even though plan goals fill them in for the numbers.
        val kcalStr = actualIntake?.let { "%.0f".format(it) } ?: "—"
        val balType = if (deficit >= 0) "deficit" else "suficit"
        return "Jučer stvarno: $stepsStr koraka, $kcalStr kcal → $balType ${"%.0f".format(abs(deficit))} kcal " +
            "(~${"%.2f".format(abs(deltaKg))} kg). Plan deficit≈${"%.0f".format(planned)} kcal."
    }

    /**
     * kotlin.math.round rounds ties to even.
     */
    private fun round1(v: Double) = round(v * 10) / 10.0
    private fun round3(v: Double) = round(v * 1000) / 1000.0
}

fun round2(v: Double) = round(v * 100) / 100.0
