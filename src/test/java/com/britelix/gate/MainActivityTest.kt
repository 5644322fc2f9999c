/*
 * UI tests of MainActivity's panels. They cover first-start plan entry and its all-or-nothing
 * validation, paged history editing, and the blocked-apps checklist built from launcher
 * activities. They also cover the progress text and the permission buttons that open system
 * settings. Toasts are read through toastOf and tap, and every wait goes through idleUntil, which
 * idles the main looper until a condition holds. seed fills history so paging and progress have
 * data to show.
 */
package com.britelix.gate

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.britelix.gate.data.PlanConfig
import com.britelix.gate.data.WeighIn
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = fresh()

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Marks setup done and stores one weigh-in per day from yesterday back; seed(3) gives 151, 152
     * and 153 kg for one, two and three days ago.
     */
    private fun seed(days: Int) = sync {
        app.store.markSetupDone()
        app.store.importHistory((1..days).map { WeighIn(LocalDate.now().minusDays(it.toLong()), 150.0 + it, 160.0, true, 0) })
    }

    @Test
    fun firstStartOpensOnPlanAndWeighInAndSavesAParsedPlan() {
        val a = launch()
        // On first start both the plan and weigh panels show, and the main panel stays hidden.
        assertTrue(a.shown(R.id.panel_plan) && a.shown(R.id.panel_weigh) && !a.shown(R.id.panel_main))
        // A comma decimal is accepted: "150,5" is later saved as 150.5.
        a.type(R.id.plan_start_kg, "150,5")
        a.type(R.id.plan_horizon, "abc")
        assertEquals("Neispravan unos — ništa nije spremljeno", a.tap(R.id.btn_plan_save))
        // One bad field rejects the whole save, so the valid start weight is not kept either and
        // the config stays at its defaults.
        assertEquals(PlanConfig(), app.store.planConfig())

        a.type(R.id.plan_horizon, "200")
        a.type(R.id.plan_start_date, "2026-09-01")
        assertEquals("Plan spremljen — krivulja preračunata", a.tap(R.id.btn_plan_save))
        val want = PlanConfig(startDate = LocalDate.of(2026, 9, 1), startKg = 150.5, horizonDays = 200)
        assertEquals(want, app.store.planConfig())
        // The summary is refreshed from the saved plan.
        idleUntil { a.findViewById<TextView>(R.id.plan_summary).text.startsWith("Start: 150.5 kg (2026-09-01)") }
    }

    @Test
    fun historyPagesEditsAndDeletesADay() {
        seed(25)
        val a = launch()
        val list = a.findViewById<LinearLayout>(R.id.history_list)
        // 25 days make a first page of 20 rows and a second page of 5.
        idleUntil { list.childCount == 20 }
        a.findViewById<View>(R.id.btn_history_next).performClick()
        assertEquals(5, list.childCount)
        a.findViewById<View>(R.id.btn_history_prev).performClick()
        val yesterday = LocalDate.now().minusDays(1)
        // After paging back, row 0 is yesterday, the newest day; child 1 is its kg field, child 2
        // saves and child 3 deletes.
        fun row() = list.getChildAt(0) as LinearLayout
        (row().getChildAt(1) as EditText).setText("x")
        // A kg value that doesn't parse is rejected with a toast.
        assertEquals("Neispravan unos — ništa nije spremljeno", toastOf { row().getChildAt(2).performClick() })
        (row().getChildAt(1) as EditText).setText("149.5")
        assertEquals("Vaganje $yesterday: 149.5 kg", toastOf { row().getChildAt(2).performClick() })
        // History is ordered oldest first, so yesterday's edited day is the last entry.
        assertEquals(149.5, app.store.snapshot().history.last().kg, 0.0)
        assertEquals("Obrisano vaganje $yesterday", toastOf { row().getChildAt(3).performClick() })
        // Deleting one of 25 days leaves 24.
        assertEquals(24, app.store.snapshot().history.size)
        assertFalse(app.store.snapshot().history.any { it.date == yesterday })
    }

    @Test
    fun blockedAppsListLaunchableAppsAndToggle() {
        // Three launchable apps are registered; settings must not be offered in the list (checked
        // below).
        for (pkg in listOf("com.android.chrome", "com.example.news", "com.android.settings")) {
            val info = ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
                nonLocalizedLabel = pkg.substringAfterLast('.')
            }
            shadowOf(app.packageManager)
                .addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info)
        }
        val a = launch()
        val boxes = a.findViewById<LinearLayout>(R.id.apps_list)
        // Each checkbox carries its package name as its tag, so boxes are looked up by package.
        val byPkg = (0 until boxes.childCount).map { boxes.getChildAt(it) as CheckBox }.associateBy { it.tag }
        assertEquals(setOf("com.android.chrome", "com.example.news"), byPkg.keys)
        // Chrome starts out blocked by default.
        assertTrue(byPkg.getValue("com.android.chrome").isChecked)
        byPkg.getValue("com.example.news").performClick()
        byPkg.getValue("com.android.chrome").performClick()
        // Each click toggles its package in the store; the wait covers the store being written
        // after the click.
        idleUntil { app.store.isPackageBlocked("com.example.news") && !app.store.isPackageBlocked("com.android.chrome") }
    }

    @Test
    fun progressShowsPlanWindowProjectionAndYesterday() {
        seed(3)
        val a = launch()
        val text = a.findViewById<TextView>(R.id.progress_text)
        // Three seeded days count as 3 weigh-ins in the 14-day window.
        idleUntil { text.text.contains("14 dana: 3 vaganja") }
        // With no Health Connect data, yesterday's steps show as a dash.
        listOf("Danas plan", "7 dana: plan", "Cilj 123.6 kg", "Jučer stvarno: — koraka").forEach {
            assertTrue(it, text.text.contains(it))
        }
    }

    @Test
    fun permissionsShowTheirStateAndOpenTheirSettings() {
        val a = launch()
        // Accessibility is not yet enabled, so its button reads NE.
        idleUntil { a.findViewById<Button>(R.id.perm_accessibility).text == "Pristupačnost: NE" }
        // Each click's started activity is popped right away, so every action belongs to its own
        // button.
        val actions = listOf(R.id.perm_accessibility, R.id.perm_battery, R.id.perm_notifications).map {
            a.findViewById<View>(it).performClick()
            shadowOf(a).nextStartedActivity.action
        }
        assertEquals(
            listOf(
                Settings.ACTION_ACCESSIBILITY_SETTINGS,
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            ),
            actions,
        )
    }
}
