package com.britelix.gate.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import com.britelix.gate.BritelixApp
import com.britelix.gate.MainActivity

/** Sends the user home from a blocked app while the gate is shut, and brings up the weigh-in. */
class BrowserBlockService : AccessibilityService() {

    override fun onServiceConnected() {
        connected = true
    }

    override fun onUnbind(intent: Intent?): Boolean {
        connected = false
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val store = BritelixApp.instance.store
        if (!store.isPackageBlocked(event.packageName?.toString()) || !store.isBrowserBlockedNow()) return
        performGlobalAction(GLOBAL_ACTION_HOME)
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onInterrupt() {}

    companion object {
        @Volatile private var connected = false

        fun isEnabled(): Boolean = connected
    }
}
