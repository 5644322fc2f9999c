// Stand-in for androidx.health.connect.client.units (see HealthConnectClient.kt).
package androidx.health.connect.client.units

class Mass private constructor(val inKilograms: Double) {
    companion object {
        fun kilograms(value: Double) = Mass(value)
    }
}

class Energy private constructor(val inKilocalories: Double) {
    companion object {
        fun kilocalories(value: Double) = Energy(value)
    }
}
