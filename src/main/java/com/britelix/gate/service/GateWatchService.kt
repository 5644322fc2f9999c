package com.britelix.gate.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.britelix.gate.BritelixApp
import com.britelix.gate.MainActivity
import com.britelix.gate.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs while the gate is shut (a weigh-in is due or an off-track block runs): keeps an ongoing
 * notification, prompts the morning weigh-in once a day and stops itself when nothing is due.
 */
class GateWatchService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var watch: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.gate_channel), NotificationManager.IMPORTANCE_DEFAULT),
        )
        startForeground(ONGOING_ID, notification(dueText()))
        if (watch == null) watch = scope.launch {
            while (true) {
                val store = BritelixApp.instance.store
                if (!store.isBrowserBlockedNow()) {
                    stopSelf()
                    return@launch
                }
                if (store.needsMorningWeigh() && !store.wasMorningPromptedToday()) {
                    store.markMorningPrompted()
                    nm.notify(PROMPT_ID, notification(getString(R.string.gate_prompt), ongoing = false))
                }
                nm.notify(ONGOING_ID, notification(dueText()))
                delay(60_000)
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun dueText(): String = getString(
        if (BritelixApp.instance.store.needsMorningWeigh()) R.string.gate_due_weigh else R.string.gate_due_block,
    )

    private fun notification(text: String, ongoing: Boolean = true): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_gate)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(ongoing)
            .build()
    }

    companion object {
        private const val CHANNEL = "gate"
        const val ONGOING_ID = 1
        const val PROMPT_ID = 2

        /** Answers whether the gate is shut, and so whether the service was started. */
        fun startIfNeeded(context: Context): Boolean {
            val needed = BritelixApp.instance.store.isBrowserBlockedNow()
            if (needed) context.startForegroundService(Intent(context, GateWatchService::class.java))
            return needed
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, GateWatchService::class.java))
        }
    }
}
