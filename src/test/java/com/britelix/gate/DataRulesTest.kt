package com.britelix.gate

import com.britelix.gate.data.BackupDecision
import com.britelix.gate.data.BackupGuard
import com.britelix.gate.data.BlockedApps
import com.britelix.gate.data.BritelixSnapshotCodec
import com.britelix.gate.data.CloudSnapshot
import com.britelix.gate.data.HistoryMerge
import com.britelix.gate.data.PlanConfig
import com.britelix.gate.data.ProgressInsights
import com.britelix.gate.data.Progression
import com.britelix.gate.data.WeighIn
import java.time.LocalDate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DataRulesTest {
    private val d0 = LocalDate.of(2026, 1, 1)
    private fun w(day: Int, kg: Double, epoch: Long = day.toLong()) =
        WeighIn(d0.plusDays(day.toLong()), kg, kg, true, epoch)

    @After
    fun plan() = Progression.updateConfig(PlanConfig())

    @Test
    fun snapshotCodecRoundTrip() {
        val snap = CloudSnapshot(
            "1.1.3", PlanConfig(startDate = d0, startKg = 120.0, intakeKcal = 1800, horizonDays = 200),
            listOf(w(2, 118.4), w(0, 120.0)), true, setOf("com.android.chrome"), "AA:BB", "SWAN",
            d0.plusDays(2), 118.4, true, 1234L, "2026-01-03",
        )
        val back = BritelixSnapshotCodec.decode(JSONObject(BritelixSnapshotCodec.encode(snap).toString()))
        assertEquals(snap.copy(history = snap.history.sortedBy { it.date }), back)

        // Bad entries are skipped, missing parts fall back to defaults.
        val sparse = BritelixSnapshotCodec.decode(
            JSONObject("""{"weigh_ins":[{"date":"x","kg":1},{"date":"2026-01-05","kg":90},{"date":"2026-01-06"}]}"""),
        )
        assertEquals(listOf(d0.plusDays(4)), sparse.history.map { it.date })
        assertEquals(PlanConfig(), sparse.plan)
        assertEquals(BlockedApps.DEFAULT_BLOCKED, sparse.blockedPackages)
        assertEquals("1.0.0", sparse.appVersion)
        assertEquals(90.0, sparse.lastWeighKg!!, 0.0)
    }

    @Test
    fun backupGuardDecisions() {
        val cloud = (0..5).map { w(it, 100.0) }
        fun decide(local: List<WeighIn>, ok: Boolean = true, missing: Boolean = false, remote: List<WeighIn> = cloud) =
            BackupGuard.decide(local, ok, missing, remote, ok)
        assertEquals(BackupDecision.AbortGetFailed, decide(cloud, ok = false))
        assertEquals(BackupDecision.PushLocal, decide(emptyList(), ok = false, missing = true))
        assertEquals(BackupDecision.RestoreNoPush(cloud), decide(emptyList()))
        assertEquals(BackupDecision.SkipEmptyLocal, decide(emptyList(), remote = emptyList()))
        // Losing three days looks like data loss: the union is pushed; one deleted day is pushed as is.
        assertEquals(BackupDecision.MergeThenPush(cloud), decide(cloud.drop(3)))
        assertEquals(BackupDecision.PushLocal, decide(cloud.drop(1)))
    }

    @Test
    fun planCurveAndOnTrackRule() {
        val plan = PlanConfig(startDate = d0, startKg = 150.0, horizonDays = 100)
        Progression.updateConfig(plan)
        assertEquals(150.0, Progression.expectedKg(d0.minusDays(5)), 0.0)
        val day50 = Progression.expectedKg(d0.plusDays(50))
        assertTrue(day50 < 150.0 && day50 > plan.endKg())
        assertEquals(plan.endKg(), Progression.expectedKg(d0.plusDays(400)), 1e-9)
        // The loss slows as the weight falls.
        assertTrue(150.0 - Progression.expectedKgOnDay(1) > Progression.expectedKgOnDay(99) - Progression.expectedKgOnDay(100))
        assertTrue(Progression.isOnTrack(day50 + 0.05, d0.plusDays(50)))
        assertFalse(Progression.isOnTrack(day50 + 0.06, d0.plusDays(50)))
    }

    @Test
    fun historyMerge() {
        val merged = HistoryMerge.union(listOf(w(3, 90.0, 5), w(1, 92.0)), listOf(w(3, 91.0, 9), w(2, 93.0)))
        assertEquals(listOf(92.0, 93.0, 91.0), merged.map { it.kg })
        val cloud = (0..3).map { w(it, 90.0) }
        assertFalse(HistoryMerge.looksLikeDataLoss(emptyList(), emptyList()))
        assertTrue(HistoryMerge.looksLikeDataLoss(emptyList(), cloud))
        assertTrue(HistoryMerge.looksLikeDataLoss(cloud.take(2), cloud))
        assertFalse(HistoryMerge.looksLikeDataLoss(cloud.take(3), cloud))
    }

    @Test
    fun projectionAndWindow() {
        Progression.updateConfig(PlanConfig(startDate = d0, startKg = 100.0, horizonDays = 100))
        val today = d0.plusDays(20)
        val history = listOf(w(10, 98.0), w(14, 97.0), w(20, 96.0))
        val win = ProgressInsights.windowStats(history, today, 14)
        assertEquals(listOf(3.0, -2.0, -0.2), listOf(win.count.toDouble(), win.changeKg, win.dailyRateKg))
        val p = ProgressInsights.projection(history, 96.0, today, today)
        assertEquals(80, p.remainingDays)
        assertEquals(-0.2, p.actualDailyRateKg!!, 1e-9)
        assertEquals(80.0, p.projectedEndKg!!, 1e-9)
        assertEquals(((96.0 - Progression.endKg) / 0.2).toInt(), p.daysToGoal)
        // Gaining weight: no day count to the goal.
        assertNull(ProgressInsights.projection(history, 101.0, today, today).daysToGoal)
    }
}
