/*
 * Tests MainActivity's Health Connect panel against an in-memory client: the permission request,
 * the toast for each grant outcome, publishing stored weigh-ins as weight records, steps and kcal
 * against the goal, and importing weights into history. answer() grants real runtime permissions,
 * and those are what the client's PermissionController reports as granted. Records inserted by a
 * test are seen by the app, because getOrCreate hands back one client per application context.
 */
package com.britelix.gate

import android.widget.TextView
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import com.britelix.gate.data.WeighIn
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HealthTest {
    @Before
    fun setUp() = fresh()

    /**
     * Declared as a getter, so each use goes through getOrCreate and reaches the same
     * per-application client that the app itself uses.
     */
    private val hc get() = HealthConnectClient.getOrCreate(app)
    private val read = listOf("android.permission.health.READ_STEPS", "android.permission.health.READ_NUTRITION")
    /**
     * Instant at a whole local hour, days back from today; at(1, 7) is yesterday at 07:00 in the
     * zone fresh() set.
     */
    private fun at(daysAgo: Long, hour: Int) = LocalDate.now().minusDays(daysAgo).atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant()

    @Test
    fun connectAsksForPermissionsAndEachGrantBranch() {
        // Two stored 120 kg weigh-ins, yesterday and two days ago, to be published once weight
        // writing is granted.
        sync { app.store.importHistory(listOf(1L, 2L).map { WeighIn(LocalDate.now().minusDays(it), 120.0, 150.0, true, at(it, 7).toEpochMilli()) }) }
        val a = launch()
        a.findViewById<android.view.View>(R.id.btn_hc_connect).performClick()
        idleUntil { shadowOf(a).lastRequestedPermission != null }
        assertEquals(app.health.permissions, shadowOf(a).lastRequestedPermission.requestedPermissions.toSet())
        // Denying everything gives the no-permission toast and publishes nothing.
        assertEquals("Bez dozvole Britelix ne vidi korake/kcal", toastOf { a.answer(emptyList()) })

        a.healthPermissionLauncher.launch(app.health.permissions)
        // Granting only the two read permissions gets a toast that still asks for Write Weight.
        assertEquals("HC: koraci/kcal OK — dopusti još Write Weight", toastOf { a.answer(read) })

        a.healthPermissionLauncher.launch(app.health.permissions)
        val all = app.health.permissions.toList()
        assertEquals("Health Connect OK (čitanje + težina → HC)", toastOf { a.answer(all) })
        // With every permission granted, both stored weigh-ins are published, which the toast
        // counts as 2.
        assertTrue(ShadowToast.showedToast("HC: 2 vaganja objavljeno (Humanitics može povući)"))
        // The range runs from midnight three days ago to midnight today, so it covers yesterday
        // and two days ago.
        val weights = sync { hc.readRecords(ReadRecordsRequest(WeightRecord::class, TimeRangeFilter.between(at(3, 0), at(0, 0)))) }
        assertEquals(listOf(120.0, 120.0), weights.records.map { it.weight.inKilograms })

        // Once connected, tapping the button again reports the state and the sync count instead of
        // asking again.
        assertEquals("Health Connect spojen · sync težina: 2", a.tap(R.id.btn_hc_connect))
    }

    @Test
    fun stepsAndIntakeShowAgainstTheGoal() {
        sync {
            // Today 4000 steps; yesterday 12000 steps and 1800 kcal; two days ago 500 steps, which
            // must appear nowhere.
            hc.insertRecords(
                listOf(
                    StepsRecord(at(0, 8), at(0, 9), 4000),
                    StepsRecord(at(1, 8), at(1, 20), 12000),
                    NutritionRecord(at(1, 12), at(1, 13), Energy.kilocalories(1800.0)),
                    StepsRecord(at(2, 8), at(2, 9), 500),
                ),
            )
        }
        // Only read permissions are granted, so weight sync shows OFF.
        shadowOf(app).grantPermissions(*read.toTypedArray())
        val a = launch()
        val status = a.findViewById<TextView>(R.id.hc_status)
        // 4000 of the 10000 step goal gives the 40%.
        idleUntil { status.text.startsWith("Koraci danas 4000 · jučer 12000 · cilj 10000 (40%)") }
        assertTrue(status.text.contains("Jučer: 12000 koraka, 1800 kcal · težina → HC OFF"))
        assertTrue(a.findViewById<TextView>(R.id.progress_text).text.contains("Jučer stvarno: 12000 koraka, 1800 kcal"))
    }

    @Test
    fun importMergesWeightsFoundInHealthConnect() {
        val a = launch()
        // Without Read Weight the import finds no weights and says so.
        assertEquals("Health Connect nema težina (dopusti Read Weight)", a.tap(R.id.btn_hc_import))
        shadowOf(app).grantPermissions("android.permission.health.READ_WEIGHT")
        // Weights of 143 kg three days ago and 144 kg four days ago.
        sync { hc.insertRecords(listOf(3L, 4L).map { WeightRecord(at(it, 7), null, Mass.kilograms(140.0 + it)) }) }
        assertEquals("HC: +2 dana (ukupno 2)", a.tap(R.id.btn_hc_import))
        // History is ordered oldest first, so the four-days-ago 144 comes before 143.
        assertEquals(listOf(144.0, 143.0), app.store.snapshot().history.map { it.kg })
        // A second import adds no day that is already there.
        assertEquals("HC: ništa novo · već ima 2", a.tap(R.id.btn_hc_import))
    }
}
