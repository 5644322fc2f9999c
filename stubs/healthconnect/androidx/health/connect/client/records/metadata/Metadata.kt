// Stand-in for androidx.health.connect.client.records.metadata (see HealthConnectClient.kt).
package androidx.health.connect.client.records.metadata

class Metadata(
    val recordingMethod: Int = 0,
    val clientRecordId: String? = null,
    val clientRecordVersion: Long = 0,
    val device: Device? = null,
) {
    companion object {
        const val RECORDING_METHOD_ACTIVELY_RECORDED = 1
    }
}

class Device(val manufacturer: String? = null, val model: String? = null, val type: Int = 0) {
    companion object {
        const val TYPE_SCALE = 3
    }
}
