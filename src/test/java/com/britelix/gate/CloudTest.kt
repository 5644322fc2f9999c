package com.britelix.gate

import android.content.Context
import android.widget.TextView
import com.britelix.gate.data.BritelixSnapshotCodec
import com.britelix.gate.data.WeighIn
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    @get:Rule
    val cloud = Cloud()

    @Before
    fun setUp() = fresh()

    private val prefs get() = app.getSharedPreferences("humanitics_api", Context.MODE_PRIVATE)
    private fun day(n: Int) = LocalDate.now().minusDays(n.toLong())

    private fun MainActivity.login(password: String = "vaga2026"): String {
        type(R.id.hum_email, "ana@britelix.test")
        type(R.id.hum_password, password)
        return tap(R.id.btn_login)
    }

    private fun weigh(vararg days: Int) = sync { days.forEach { app.store.updateWeighIn(day(it), 120.0 + it) } }

    private fun call(method: String, path: String, body: String? = null): Pair<Int, String> {
        val c = URL(cloud.stub.url() + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer " + prefs.getString("token", ""))
        if (body != null) c.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        val code = c.responseCode
        return code to (if (code < 300) c.inputStream else c.errorStream).bufferedReader().readText()
    }

    private fun cloudDays() = BritelixSnapshotCodec.decode(JSONObject(call("GET", "/api/v1/britelix/snapshot").second))
        .history.map { it.date }

    /** Another device's backup of [days]. */
    private fun putCloud(vararg days: Int) {
        val snap = app.store.snapshotForCloud().copy(history = days.map { WeighIn(day(it), 110.0, 150.0, true, 1) })
        assertEquals(200, call("PUT", "/api/v1/britelix/snapshot", BritelixSnapshotCodec.encode(snap).toString()).first)
    }

    @Test
    fun loginShowsServerErrorThenBacksUpLocalHistoryAndIntake() {
        weigh(0)
        val a = launch()
        assertEquals("Login fail (422): These credentials do not match our records.", a.login("kriva"))
        assertTrue(a.login().startsWith("Backup OK · 1 vaganja · "))
        assertEquals(listOf(day(0)), cloudDays())
        val status = a.findViewById<TextView>(R.id.hum_status)
        idleUntil { status.text.contains("Unos jučer: 2150 kcal") }
        assertTrue(status.text.contains("7 dana: ${day(1)}: 2150 kcal · ${day(2)}: 1890 kcal · ${day(3)}: 2310 kcal"))
    }

    @Test
    fun firstBackupAutoBackupLogoutAndRestoreOnLogin() {
        val a = launch()
        assertEquals("Spojeno + prvi backup", a.login())
        weigh(1, 2)
        assertEquals(listOf(day(2), day(1)), cloudDays())
        val token = prefs.getString("token", null)
        assertEquals("Humanitics odjavljen", a.tap(R.id.btn_logout))
        assertFalse(app.humanitics.hasToken())
        prefs.edit().putString("token", token).commit()
        assertEquals(401, call("GET", "/api/auth/user").first)
        prefs.edit().clear().commit()

        fresh()
        assertEquals("Spojeno + restore s Humaniticsa (2 vaganja)", a.login())
        assertEquals(listOf(day(2), day(1)), app.store.snapshot().history.map { it.date })
    }

    @Test
    fun backupRenewsAStaleTokenAndRestoreMergesWithoutDeleting() {
        weigh(0)
        val a = launch()
        a.login()
        putCloud(1, 2, 3)
        assertEquals("Povučeno s Humaniticsa: 4 vaganja (bilo 1)", a.tap(R.id.btn_restore))
        assertEquals(listOf(3, 2, 1, 0).map(::day), app.store.snapshot().history.map { it.date })

        prefs.edit().putString("token", "stale").commit()
        assertTrue(a.tap(R.id.btn_backup).startsWith("Backup OK · 4 vaganja"))
        assertNotEquals("stale", prefs.getString("token", null))
    }

    @Test
    fun startRecoversFromCloudAndPollShowsIntake() {
        assertTrue(sync { app.humanitics.login("ana@britelix.test", "vaga2026") })
        putCloud(1, 2)
        lateinit var a: MainActivity
        assertEquals("Povučeno s Humaniticsa: 2 vaganja (bilo 0)", toastOf { a = launch() })
        idleUntil { a.findViewById<TextView>(R.id.hum_status).text.contains("Unos jučer: 2150 kcal") }
    }

    @Test
    fun backupGuardAgainstTheCloud() {
        assertTrue(sync { app.humanitics.login("ana@britelix.test", "vaga2026") })
        // Empty local history: the cloud's is restored, nothing is pushed.
        putCloud(1, 2, 3, 4)
        assertEquals("Restore 4 vaganja s clouda (prazan backup nije poslan)", sync { app.store.backupToCloud() }.message)
        assertEquals(4, app.store.snapshot().history.size)
        // Local lacks three of the cloud's days: the union is pushed.
        sync { app.store.deleteWeighIn(day(4)) }
        assertEquals(listOf(3, 2, 1).map(::day), cloudDays())
        putCloud(1, 2, 3, 4, 5, 6)
        weigh(0)
        assertEquals(listOf(6, 5, 4, 3, 2, 1, 0).map(::day), cloudDays())
        // A failed GET never pushes.
        cloud.stub.stop()
        val push = sync { app.store.backupToCloud() }
        assertFalse(push.ok)
        assertTrue(push.message, push.message.startsWith("Backup nije poslan: cloud nedostupan"))
        cloud.before()
    }

    @Test
    fun aRenewedTokenThatIsStillRefusedIsRetriedOnce() {
        val a = launch()
        a.login()
        // A server that grants each login (up to nine) and then refuses the new token.
        cloud.stub.stop()
        val logins = AtomicInteger()
        val refusing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), URL(cloud.stub.url()).port), 0)
        refusing.createContext("/") { ex ->
            ex.use {
                val granted = ex.requestURI.path == "/api/auth/login" && logins.incrementAndGet() < 10
                val body = (if (granted) "{\"token\":\"t${logins.get()}\"}" else "{\"message\":\"Unauthenticated.\"}").toByteArray()
                ex.sendResponseHeaders(if (granted) 200 else 401, body.size.toLong())
                ex.responseBody.write(body)
            }
        }
        refusing.start()
        try {
            // Status and the backup's GET each log in again once, then give up.
            assertEquals("Status (401): Unauthenticated.", a.tap(R.id.btn_backup))
            assertEquals(2, logins.get())
        } finally {
            refusing.stop(0)
            cloud.before()
        }
    }
}
