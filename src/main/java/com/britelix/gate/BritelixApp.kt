/*
 * Creates the weight store and the health and API clients once when the process starts, and
 * publishes the application object as a static instance so other code can reach them.
 */
package com.britelix.gate

import android.app.Application
import com.britelix.gate.data.HealthMetricsClient
import com.britelix.gate.data.HumaniticsApiClient
import com.britelix.gate.data.Progression
import com.britelix.gate.data.WeightStore

class BritelixApp : Application() {

    lateinit var store: WeightStore
        private set
    lateinit var health: HealthMetricsClient
        private set
    // Same client as health, exposed under the steps name
    val steps: HealthMetricsClient
        get() = health
    lateinit var humanitics: HumaniticsApiClient
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        store = WeightStore(this)
        health = HealthMetricsClient(this)
        humanitics = HumaniticsApiClient(this)
        // This must come after the store is assigned, because it reads the saved plan config from
        // the store into Progression.
        Progression.updateConfig(store.planConfig())
    }

    companion object {
        lateinit var instance: BritelixApp
            private set
    }
}
