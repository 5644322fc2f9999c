/*
 * Robolectric tests for the two gate services: the accessibility blocker, which sends the user
 * home from a blocked app's window, and the watch service, which keeps notifications up while the
 * morning weigh-in is due. Each test starts from fresh(), which clears the shared store and shifts
 * the default time zone so local time is noon. Weigh-ins recorded through app.store are what
 * change each service's behaviour. sentHome feeds the blocker one window event and checks that the
 * home action and the MainActivity launch happen together.
 */
package com.britelix.gate

import android.accessibilityservice.AccessibilityService
import android.app.NotificationManager
import android.content.ComponentName
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import com.britelix.gate.data.Permissions
import com.britelix.gate.service.BrowserBlockService
import com.britelix.gate.service.GateWatchService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GateServicesTest {
    @Before
    fun setUp() = fresh()

    @After
    fun unbind() {
        // JUnit builds a new test instance, and so a new blocker, for every test; this unbinds the
        // one that test used.
        blocker.onUnbind(null)
    }

    private val blocker = Robolectric.setupService(BrowserBlockService::class.java)

    /** Opens [pkg] and answers whether the blocker sent the user home to MainActivity. */
    private fun sentHome(pkg: String): Boolean {
        blocker.onAccessibilityEvent(
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg },
        )
        // remove takes out the recorded home action, so each sentHome call sees only the action
        // its own event caused.
        val home = shadowOf(blocker).globalActionsPerformed.remove(AccessibilityService.GLOBAL_ACTION_HOME)
        // nextStartedActivity pops the recorded start, so a launch cannot be counted again by a
        // later call.
        val started = shadowOf(blocker).nextStartedActivity?.component
        // Going home and starting MainActivity must happen together or not at all; one without the
        // other fails here.
        assertEquals(home, started == ComponentName(app, MainActivity::class.java))
        return home
    }

    @Test
    fun blockedAppGoesHomeUntilAnOnTrackWeighIn() {
        // The system connects an enabled service; onServiceConnected is protected.
        BrowserBlockService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(blocker)
        assertTrue(Permissions.accessibilityEnabled(app))
        // Chrome is blocked on a fresh store, while settings and an unlisted app are left alone.
        assertTrue(sentHome("com.android.chrome"))
        assertFalse(sentHome("com.android.settings"))
        assertFalse(sentHome("com.example.notes"))
        // At local noon with the default plan, a 100 kg weigh-in counts as on track and lifts the
        // block.
        sync { app.store.recordWeighIn(100.0) }
        assertFalse(sentHome("com.android.chrome"))
    }

    @Test
    fun offTrackWeighInBlocksForThirtyMinutes() {
        val before = System.currentTimeMillis()
        sync { app.store.recordWeighIn(200.0) }
        val until = app.store.snapshot().browserBlockedUntilMs
        // The block end must be 30 minutes after a moment inside the call: if recordWeighIn took 5
        // ms, until - before must lie in 1,800,000..1,800,005.
        assertTrue(until - before in 1_800_000L..1_800_000L + (System.currentTimeMillis() - before))
        assertTrue(sentHome("com.android.chrome"))
    }

    @Test
    fun watchServiceRunsWhileDuePromptsOnceAndStops() {
        // startIfNeeded only sends the start intent, which the shadow records without creating the
        // service, so the next line builds and starts it by hand.
        GateWatchService.startIfNeeded(app)
        assertEquals(GateWatchService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val controller = Robolectric.buildService(GateWatchService::class.java).create().startCommand(0, 1)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        idleUntil { app.store.wasMorningPromptedToday() && nm.getNotification(GateWatchService.PROMPT_ID) != null }
        assertEquals(
            "Jutarnje vaganje još nije obavljeno",
            nm.getNotification(GateWatchService.ONGOING_ID).extras.getString("android.text"),
        )
        // Dismissing the prompt must stick: 61 more seconds of looper time do not post it again on
        // the same day.
        app.getSystemService(NotificationManager::class.java).cancel(GateWatchService.PROMPT_ID)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertNull(nm.getNotification(GateWatchService.PROMPT_ID))

        sync { app.store.recordWeighIn(100.0) }
        GateWatchService.stop(app)
        assertEquals(GateWatchService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // After the weigh-in and stop, 61 seconds of looper time let the running service finish by
        // calling stopSelf.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // With the weigh-in done, the service is no longer needed and no start intent is sent.
        GateWatchService.startIfNeeded(app)
        assertNull(shadowOf(app).nextStartedService)
    }
}
