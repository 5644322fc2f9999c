/*
 * Pairs an app's package name with its display label.
 */
package com.britelix.gate.data

data class LaunchableApp(
    val packageName: String,
    val label: String,
)
