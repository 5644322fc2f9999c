/*
 * Logs out of Humanitics and confirms it with a short toast.
 */
package com.britelix.gate

import android.widget.Toast

internal suspend fun MainActivity.logoutHumanitics() {
    BritelixApp.instance.humanitics.logout()
    Toast.makeText(this@logoutHumanitics, "Humanitics odjavljen", Toast.LENGTH_SHORT).show()
}
