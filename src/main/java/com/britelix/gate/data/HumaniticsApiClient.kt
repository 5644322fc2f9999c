/*
 * Connects the Britelix app to the Humanitics HTTP API: it signs in with email and password,
 * stores the bearer token and credentials through HumaniticsPrefs, uploads or downloads a JSON
 * snapshot of the weight store, and reads daily intake totals. Each public call runs on
 * Dispatchers.IO and sends its request through requestJson, which opens a fresh HttpURLConnection
 * and adds the XSRF cookie value and the bearer token. A process-wide CookieManager holds the
 * session cookies, which getCsrf has to fetch before each login or logout POST. Outcomes are
 * published through the state flow, and on a 401 or 419 each sync call signs in again once with
 * the saved credentials and then repeats itself with retry off.
 */
package com.britelix.gate.data

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Humanitics Britelix API klijent (same-origin, cookie + Bearer).
 *
 * Login: GET /sanctum/csrf-cookie → POST /api/auth/login → token.
 * Sync:  PUT/GET /api/v1/britelix/snapshot + intake API.
 */
class HumaniticsApiClient(private val context: Context) {

    companion object {
        private const val TAG = "BritelixHumanitics"
        /** Read once; the system property humanitics.url points it elsewhere (runs and tests). */
        val BASE_URL: String = System.getProperty("humanitics.url") ?: "https://www.cloudsync.example"
        const val SCHEMA_VERSION = 1
        /**
         * Used as both the connect and the read timeout of every connection, so one request can
         * wait up to 20 s at each stage before failing.
         */
        private const val TIMEOUT_MS = 20_000
    }

    /**
     * message holds the user-facing status text, and lastSync holds the text of the latest backup
     * outcome, whether it succeeded or failed.
     */
    data class State(
        val email: String = "",
        val connected: Boolean = false,
        val userName: String? = null,
        val message: String = "Nije spojeno na Humanitics",
        val lastSync: String? = null,
        val yesterdayIntakeKcal: Double? = null,
        val intakeLast7Days: List<IntakeDay> = emptyList(),
    )

    /**
     * One day's totals parsed from the intake endpoint; a numeric field missing from the response
     * becomes 0.
     */
    data class IntakeDay(
        val date: LocalDate,
        val kcal: Double,
        val proteinG: Double,
        val fatG: Double,
        val carbsG: Double,
        val entries: Int,
    )

    private val prefs = HumaniticsPrefs(context)
    /**
     * Built from stored prefs, so a token saved in an earlier run shows as connected before any
     * network call; connected only checks that a token is present, not that the server still
     * accepts it.
     */
    private val _state = MutableStateFlow(
        State(
            email = prefs.email,
            connected = !prefs.token.isNullOrBlank(),
            userName = prefs.userName,
            lastSync = prefs.lastSync,
            message = if (!prefs.token.isNullOrBlank()) {
                "Spojeno kao ${prefs.userName ?: prefs.email}"
            } else {
                "Nije spojeno na Humanitics"
            },
        ),
    )
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Installs the cookie manager on construction so that cookies from the very first request are
     * kept.
     */
    init {
        ensureCookieManager()
    }

    /**
     * Checks only that a stored token exists, not whether the server still accepts it.
     */
    fun hasToken(): Boolean = !prefs.token.isNullOrBlank()

    /**
     * Fetches the CSRF cookie, then posts the trimmed email and the password. On success it saves
     * email, password, token and user name. Every failure ends in false plus a state message, so
     * this never throws to the caller.
     */
    suspend fun login(email: String, password: String): Boolean = withContext(Dispatchers.IO) {
        try {
            ensureCookieManager()
            getCsrf()
            val body = JSONObject()
                .put("email", email.trim())
                .put("password", password)
            val json = requestJson("POST", "/api/auth/login", body, bearer = null)
            // The token may sit at the top level or under data: {"token":"abc"} and
            // {"data":{"token":"abc"}} both yield abc, and a response with neither yields a blank
            // string and the false branch.
            val token = json.optString("token").ifBlank {
                json.optJSONObject("data")?.optString("token").orEmpty()
            }
            if (token.isBlank()) {
                _state.value = _state.value.copy(
                    connected = false,
                    message = "Login OK ali nema tokena",
                )
                return@withContext false
            }
            val user = json.optJSONObject("user")?.optString("name")?.takeIf { it.isNotBlank() }
            prefs.saveSession(email.trim(), password, token, user)
            // A fresh State rather than a copy, so intake fields shown before this login are reset
            // to empty.
            _state.value = State(
                email = email.trim(),
                connected = true,
                userName = user,
                message = "Spojeno${user?.let { " ($it)" } ?: ""}",
                lastSync = prefs.lastSync,
            )
            true
        } catch (e: ApiException) {
            Log.w(TAG, "login ${e.status}", e)
            _state.value = _state.value.copy(
                connected = false,
                message = "Login fail (${e.status}): ${e.message}",
            )
            false
        } catch (e: Exception) {
            Log.w(TAG, "login", e)
            _state.value = _state.value.copy(
                connected = false,
                message = "Login greška: ${e.message ?: e.javaClass.simpleName}",
            )
            false
        }
    }

    /**
     * The server logout is best effort: runCatching swallows its failures, and the finally block
     * clears the stored session and resets the state even if the request or the coroutine fails.
     */
    suspend fun logout(): Unit = withContext(Dispatchers.IO) {
        try {
            val token = prefs.token
            if (!token.isNullOrBlank()) {
                runCatching {
                    getCsrf()
                    requestJson("POST", "/api/auth/logout", JSONObject(), token)
                }
            }
        } finally {
            prefs.clearSession()
            _state.value = State(message = "Odjavljeno s Humanitics")
        }
    }

    /**
     * Validates the token against /api/auth/user, then reloads the last week of intake. On 401 or
     * 419 with retry set, it signs in again and calls itself with retry=false, so a second
     * rejection cannot loop.
     */
    suspend fun refreshStatus(retry: Boolean = true): Boolean = withContext(Dispatchers.IO) {
        val token = ensureToken() ?: return@withContext false
        try {
            val json = requestJson("GET", "/api/auth/user", null, token)
            val name = json.optString("name").takeIf { it.isNotBlank() }
            prefs.userName = name
            _state.value = _state.value.copy(
                email = prefs.email,
                connected = true,
                userName = name,
                message = "Spojeno${name?.let { " ($it)" } ?: ""}",
            )
            refreshYesterdayIntake()
            true
        } catch (e: ApiException) {
            if (e.status == 401 || e.status == 419) {
                if (retry && reLogin()) return@withContext refreshStatus(retry = false)
            }
            // Only a 401 marks the client as disconnected; for example, a 419 after a failed
            // re-login, or a 500, leaves connected true.
            _state.value = _state.value.copy(
                connected = e.status != 401,
                message = "Status (${e.status}): ${e.message}",
            )
            false
        } catch (e: Exception) {
            _state.value = _state.value.copy(message = "Status greška: ${e.message}")
            false
        }
    }

    /**
     * weighInsCount stays 0 on every failure path.
     */
    data class PushResult(val ok: Boolean, val weighInsCount: Int = 0, val message: String)

    /**
     * Encodes the local store's cloud snapshot with BritelixSnapshotCodec and PUTs it. Auth
     * failures follow the same single re-login retry as refreshStatus.
     */
    suspend fun pushSnapshot(local: WeightStore, retry: Boolean = true): PushResult = withContext(Dispatchers.IO) {
        val token = ensureToken()
            ?: return@withContext PushResult(false, message = "Nema Humanitics logina — spoji u Postavkama")
        try {
            val payload = BritelixSnapshotCodec.encode(local.snapshotForCloud())
            val json = requestJson("PUT", "/api/v1/britelix/snapshot", payload, token)
            // Prefers the server's weigh_ins_count. Without it, the count falls back to the length
            // of the weigh_ins array that was sent, and then to 0.
            val count = json.optInt("weigh_ins_count", payload.optJSONArray("weigh_ins")?.length() ?: 0)
            val updatedAt = json.optString("updated_at")
            val msg = "Backup OK · $count vaganja · ${updatedAt.ifBlank { "sad" }}"
            // The outcome text is saved to prefs on success and on failure, so lastSync shows the
            // latest backup result across restarts.
            prefs.lastSync = msg
            _state.value = _state.value.copy(
                connected = true,
                message = "Spojeno · cloud sync ON",
                lastSync = msg,
            )
            PushResult(true, count, msg)
        } catch (e: ApiException) {
            if (e.status == 401 || e.status == 419) {
                if (retry && reLogin()) return@withContext pushSnapshot(local, retry = false)
            }
            val msg = "Backup fail (${e.status}): ${e.message}"
            prefs.lastSync = msg
            _state.value = _state.value.copy(lastSync = msg)
            Log.w(TAG, msg, e)
            PushResult(false, message = msg)
        } catch (e: Exception) {
            val msg = "Backup greška: ${e.message}"
            prefs.lastSync = msg
            _state.value = _state.value.copy(lastSync = msg)
            Log.w(TAG, msg, e)
            PushResult(false, message = msg)
        }
    }

    /**
     * missing is true only when the server answered 404.
     */
    data class PullResult(
        val ok: Boolean,
        val missing: Boolean = false,
        val snapshot: JSONObject? = null,
        val message: String,
    )

    /**
     * Returns the server JSON as it arrived, without decoding it. A 404 is reported as missing, so
     * callers can tell "no backup yet" apart from an error.
     */
    suspend fun pullSnapshot(retry: Boolean = true): PullResult = withContext(Dispatchers.IO) {
        val token = ensureToken() ?: return@withContext PullResult(false, message = "Nema Humanitics logina")
        try {
            val json = requestJson("GET", "/api/v1/britelix/snapshot", null, token)
            PullResult(true, snapshot = json, message = "Snapshot dohvaćen")
        } catch (e: ApiException) {
            // 404 is checked first; a re-login is tried only for 401 or 419 while retry is still
            // set, and any other status becomes a failure message.
            when {
                e.status == 404 -> PullResult(false, missing = true, message = "Nema cloud snapshota")
                (e.status == 401 || e.status == 419) && retry && reLogin() -> pullSnapshot(retry = false)
                else -> PullResult(false, message = "Restore fail (${e.status}): ${e.message}")
            }
        } catch (e: Exception) {
            PullResult(false, message = "Restore greška: ${e.message}")
        }
    }

    /**
     * Returns an empty list when there is no token or no data array, and null when the request or
     * parsing fails, so callers can tell "nothing recorded" from "could not load".
     */
    suspend fun fetchIntake(
        date: LocalDate? = null,
        from: LocalDate? = null,
        to: LocalDate? = null,
        retry: Boolean = true,
    ): List<IntakeDay>? = withContext(Dispatchers.IO) {
        val token = ensureToken() ?: return@withContext emptyList()
        // date wins over the range. With only to set, the query is "?to=<to>"; with both,
        // "?from=<from>&to=<to>"; with none of the three, no query is added.
        val path = buildString {
            append("/api/v1/britelix/intake")
            when {
                date != null -> append("?date=$date")
                from != null || to != null -> {
                    append("?")
                    if (from != null) append("from=$from")
                    if (from != null && to != null) append("&")
                    if (to != null) append("to=$to")
                }
            }
        }
        try {
            val json = requestJson("GET", path, null, token)
            val arr = json.optJSONArray("data") ?: return@withContext emptyList()
            buildList {
                for (i in 0 until arr.length()) {
                    // An entry that is not an object, or whose date is missing or not an ISO date,
                    // is skipped instead of failing the whole list.
                    val o = arr.optJSONObject(i) ?: continue
                    val d = o.optString("date").takeIf { it.isNotBlank() }
                        ?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: continue
                    add(
                        IntakeDay(
                            date = d,
                            kcal = o.optDouble("kcal", 0.0),
                            proteinG = o.optDouble("protein_g", 0.0),
                            fatG = o.optDouble("fat_g", 0.0),
                            carbsG = o.optDouble("carbs_g", 0.0),
                            entries = o.optInt("entries", 0),
                        ),
                    )
                }
            }
        } catch (e: ApiException) {
            if ((e.status == 401 || e.status == 419) && retry && reLogin()) {
                return@withContext fetchIntake(date, from, to, retry = false)
            }
            Log.w(TAG, "intake ${e.status}", e)
            null
        } catch (e: Exception) {
            Log.w(TAG, "intake", e)
            null
        }
    }

    /**
     * Requests seven days inclusive, from today minus 6 through today.
     */
    suspend fun refreshLatestIntake() {
        val today = LocalDate.now()
        val from = today.minusDays(6)
        // A failed fetch keeps the intake already shown.
        val list = fetchIntake(from = from, to = today) ?: return
        val sorted = list.sortedByDescending { it.date }
        // Yesterday's entry is preferred, otherwise the newest day. For example, if the list holds
        // today and three days ago but not yesterday, today's kcal is shown.
        val yesterday = sorted.firstOrNull { it.date == today.minusDays(1) }
            ?: sorted.firstOrNull()
        _state.value = _state.value.copy(
            yesterdayIntakeKcal = yesterday?.kcal,
            intakeLast7Days = sorted,
        )
    }

    /**
     * Same as refreshLatestIntake; refreshStatus calls it under this name.
     */
    suspend fun refreshYesterdayIntake() {
        refreshLatestIntake()
    }

    /**
     * Returns the stored token, or marks the state disconnected and returns null so the caller can
     * stop early.
     */
    private fun ensureToken(): String? {
        val token = prefs.token
        if (!token.isNullOrBlank()) return token
        _state.value = _state.value.copy(
            connected = false,
            message = "Nema Humanitics logina — spoji u Postavkama",
        )
        return null
    }

    /**
     * Runs on the caller's IO context and repeats the login handshake with the stored credentials.
     * On success it replaces only the token and leaves the state untouched; it reads the token
     * only from the top-level field. With no stored credentials it clears the token and reports
     * the session as expired.
     */
    private fun reLogin(): Boolean {
        val email = prefs.email
        val password = prefs.password
        if (email.isNullOrBlank() || password.isNullOrBlank()) {
            prefs.clearToken()
            _state.value = _state.value.copy(connected = false, message = "Sesija istekla")
            return false
        }
        return try {
            ensureCookieManager()
            getCsrf()
            val body = JSONObject().put("email", email).put("password", password)
            val json = requestJson("POST", "/api/auth/login", body, null)
            val token = json.optString("token")
            if (token.isNullOrBlank()) false
            else {
                prefs.token = token
                true
            }
        } catch (e: Exception) {
            Log.w(TAG, "reLogin", e)
            false
        }
    }

    /**
     * Only the response code is read, which sends the request and lets the server's Set-Cookie
     * headers reach the default CookieManager; the body is ignored. xsrfToken later reads
     * XSRF-TOKEN from that store.
     */
    private fun getCsrf() {
        val conn = open("GET", "/sanctum/csrf-cookie")
        try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.responseCode // triggers Set-Cookie
        } finally {
            conn.disconnect()
        }
    }

    /**
     * A blank body, such as a 204 response, becomes an empty object so the callers' opt* lookups
     * fall back to their defaults. Text that is not JSON throws JSONException, which lands in the
     * callers' generic Exception branch.
     */
    private fun requestJson(method: String, path: String, body: JSONObject?, bearer: String?): JSONObject {
        val raw = requestRaw(method, path, body, bearer)
        if (raw.isBlank()) return JSONObject()
        return JSONObject(raw)
    }

    /**
     * Timeouts and headers are set before the body is written, because HttpURLConnection rejects
     * request properties once the output stream is open.
     */
    private fun requestRaw(method: String, path: String, body: JSONObject?, bearer: String?): String {
        val conn = open(method, path)
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("X-Requested-With", "XMLHttpRequest")
        conn.setRequestProperty("X-App-Flavor", "main")
        // Sent on every request, GETs included, whenever the XSRF cookie exists.
        xsrfToken()?.let { conn.setRequestProperty("X-XSRF-TOKEN", it) }
        if (bearer != null) {
            conn.setRequestProperty("Authorization", "Bearer $bearer")
        }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { w ->
                w.write(body.toString())
            }
        }
        // Reading responseCode performs the request. For non-2xx codes the body comes from
        // errorStream, which may be null, and in that case the text is empty.
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.let { readAll(it) }.orEmpty()
        conn.disconnect()
        if (code !in 200..299) {
            // The error text is the server's JSON message, otherwise the first 240 characters of
            // the body, otherwise "HTTP code". For example, a 422 with {"message":"Invalid"} gives
            // ApiException(422, "Invalid"), and an empty 500 body gives "HTTP 500".
            val msg = runCatching {
                JSONObject(text).optString("message").ifBlank { text.take(240) }
            }.getOrElse { text.take(240) }
            throw ApiException(code, msg.ifBlank { "HTTP $code" })
        }
        return text
    }

    /**
     * path is appended directly to BASE_URL, so it must start with "/" and carry its own query
     * string.
     */
    private fun open(method: String, path: String): HttpURLConnection {
        val conn = URL("$BASE_URL$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.instanceFollowRedirects = true
        conn.useCaches = false
        return conn
    }

    /**
     * Returns null if the default handler is not a CookieManager or holds no XSRF-TOKEN cookie.
     * The cookie value is URL-decoded before being sent back as a header, and the raw value is
     * used if decoding throws.
     */
    private fun xsrfToken(): String? {
        val manager = CookieHandler.getDefault() as? CookieManager ?: return null
        val cookie = manager.cookieStore.cookies.find {
            it.name.equals("XSRF-TOKEN", ignoreCase = true)
        }
        val raw = cookie?.value ?: return null
        return try {
            URLDecoder.decode(raw, "UTF-8")
        } catch (_: Exception) {
            raw
        }
    }

    private fun readAll(stream: InputStream): String =
        BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { it.readText() }

    /**
     * Installs an accept-all CookieManager only when no default handler exists, so a handler
     * already set elsewhere in the process is kept. The null store argument selects the in-memory
     * default store.
     */
    private fun ensureCookieManager() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(CookieManager(null, CookiePolicy.ACCEPT_ALL))
        }
    }

    /**
     * Carries the HTTP status that the retry and 404 branches check; it is private, so only this
     * class throws and catches it.
     */
    private class ApiException(val status: Int, message: String) : Exception(message)
}
