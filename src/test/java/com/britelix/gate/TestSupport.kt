package com.britelix.gate

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.datastore.preferences.core.edit
import com.britelix.gate.data.PlanConfig
import com.britelix.gate.data.Progression
import com.britelix.gate.data.dataStore
import humanitics.HumaniticsStub
import java.nio.file.Path
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

val app: BritelixApp get() = BritelixApp.instance

/** Empties the app's store (one DataStore a process) and sets local noon, when a weigh-in is due. */
fun fresh() {
    TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).hour)))
    runBlocking { app.dataStore.edit { it.clear() } }
    Progression.updateConfig(PlanConfig())
}

fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The user answers the platform's permission dialog, granting [grant]. */
fun MainActivity.answer(grant: List<String>) {
    val request = shadowOf(this).lastRequestedPermission
    shadowOf(app).grantPermissions(*grant.toTypedArray())
    val results = request.requestedPermissions.map {
        if (it in grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    }
    // As the platform's dispatch does, the request is no longer pending.
    android.app.Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.set(this, false)
    onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
}

fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/** Runs [action] and answers the text of the toast it leads to. */
fun toastOf(action: () -> Unit): String {
    val before = ShadowToast.shownToastCount()
    action()
    idleUntil { ShadowToast.shownToastCount() > before }
    return ShadowToast.getTextOfLatestToast()
}

fun MainActivity.tap(id: Int) = toastOf { findViewById<View>(id).performClick() }

fun <T> sync(block: suspend () -> T): T = runBlocking { block() }

/** The Humanitics stand-in, new for each test, where the app's humanitics.url points. */
class Cloud : ExternalResource() {
    lateinit var stub: HumaniticsStub

    public override fun before() {
        val port = System.getProperty("humanitics.url").substringAfterLast(':').toInt()
        stub = HumaniticsStub.start(port, Path.of("stubs/server/humanitics/users.tsv"))
    }

    override fun after() = stub.stop()
}
