/*
 * Sets or clears one package's blocked flag in the store, with no toast or service sync.
 */
package com.britelix.gate

import com.britelix.gate.data.WeightStore

internal suspend fun blockPackage(store: WeightStore, pkg: String, blocked: Boolean) {
    store.setPackageBlocked(pkg, blocked)
}
