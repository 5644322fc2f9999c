package com.britelix.gate.data

object BlockedApps {
    /** Browsers blocked until the user chooses otherwise. */
    val DEFAULT_BLOCKED: Set<String> = setOf(
        "com.android.chrome",
        "org.mozilla.firefox",
        "com.opera.browser",
        "com.microsoft.emmx",
        "com.brave.browser",
        "com.sec.android.app.sbrowser",
        "com.duckduckgo.mobile.android",
    )

    /** Never blocked: this app, the phone and system settings. */
    val ALLOWED_ALWAYS: Set<String> = setOf(
        "com.britelix.gate",
        "com.android.dialer",
        "com.google.android.dialer",
        "com.android.phone",
        "com.android.settings",
    )
}
