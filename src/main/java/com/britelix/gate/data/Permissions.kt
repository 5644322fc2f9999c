/*
 * Checks whether the app holds the system grants it relies on: an enabled accessibility service,
 * exemption from battery optimization and OS-level notifications. Each check reads system state
 * again on every call, and allGranted combines them, stopping at the first false.
 */
package com.britelix.gate.data

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.NotificationManager
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.core.app.NotificationManagerCompat
import com.britelix.gate.service.BrowserBlockService

object Permissions {

    fun accessibilityEnabled(context: Context): Boolean {
        // When BrowserBlockService.isEnabled() reports true, the system queries below are skipped.
        if (BrowserBlockService.isEnabled()) return true
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        val enabled = am.getEnabledAccessibilityServiceList(
            AccessibilityServiceInfo.FEEDBACK_ALL_MASK,
        )
        // Matches any enabled service from this package, not one particular service class.
        val viaList = enabled.any {
            it.resolveInfo.serviceInfo.packageName == context.packageName
        }
        if (viaList) return true
        // Fall back to the system Settings store.
        val settings = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: return false
        // This is a case-insensitive substring match on the package name; a null setting has
        // already returned false.
        return settings.contains(context.packageName, ignoreCase = true)
    }

    fun batteryUnrestricted(context: Context): Boolean {
        // A missing PowerManager counts as unrestricted, so it never blocks allGranted.
        val pm = context.getSystemService(PowerManager::class.java) ?: return true
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** Notifications allowed at the OS level (per-app toggle + importance not "none"). */
    fun notificationsEnabled(context: Context): Boolean {
        val compat = NotificationManagerCompat.from(context)
        if (!compat.areNotificationsEnabled()) return false
        // Once the compat check passes, a missing NotificationManager counts as enabled.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return true
        return nm.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun allGranted(context: Context): Boolean =
        accessibilityEnabled(context) &&
            batteryUnrestricted(context) &&
            notificationsEnabled(context)
}
