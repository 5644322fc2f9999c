/*
 * Drives the SWAN scale weigh-in over Robolectric's Bluetooth shadows. The flow runs from the
 * permission request, through a disabled adapter and the scan, to a GATT link with the scale's
 * service. It then follows live and stable weight frames to the saved result and the weight
 * published to Health Connect. A second test checks frame parsing and the scan timeout. frame()
 * builds the short weight frame, session() taps Weigh and brings up the link, and send() delivers
 * a frame through the GATT callback.
 */
package com.britelix.gate

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.britelix.gate.ble.ForeverScaleClient
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class ScaleTest {
    @Before
    fun setUp() = fresh()

    private val scan = listOf("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
    private val adapter get() = app.getSystemService(BluetoothManager::class.java).adapter

    /** A weight frame: AC 02, kg in tenths big-endian, 00 00, CA stable / CE changing, checksum of bytes 2..6. */
    private fun frame(kg: Double, stable: Boolean, bad: Boolean = false): ByteArray {
        // Weight in tenths, split high byte then low: 121.3 kg gives 1213 = 0x04BD, so bytes 0x04
        // and 0xBD.
        val raw = Math.round(kg * 10).toInt()
        val b = intArrayOf(0xAC, 0x02, raw shr 8, raw and 0xFF, 0, 0, if (stable) 0xCA else 0xCE, 0)
        // The checksum is the low byte of bytes 2..6 summed; for 81.0 kg that is 0x03 + 0x2A +
        // 0xCA = 247 = 0xF7, and bad adds 1 so it no longer matches.
        b[7] = ((2..6).sumOf { b[it] } + if (bad) 1 else 0) and 0xFF
        return ByteArray(8) { b[it].toByte() }
    }

    /**
     * Advances the main looper's clock, so delayed callbacks such as timeouts run without real
     * waiting.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun MainActivity.status() = findViewById<TextView>(R.id.scale_status).text.toString()

    /** Starts a session and brings the scale's GATT up; answers the notify characteristic. */
    private fun MainActivity.session(device: BluetoothDevice): Pair<BluetoothGatt, BluetoothGattCharacteristic> {
        // The existing GATT count is kept so a second session waits for a new connection, not the
        // one already made.
        val gatts = shadowOf(device).bluetoothGatts.size
        findViewById<View>(R.id.btn_weigh).performClick()
        idleUntil { shadowOf(device).bluetoothGatts.size > gatts }
        val gatt = shadowOf(device).bluetoothGatts.last()
        // The client looks for the FFB0 service with a write characteristic and a notify
        // characteristic whose CCCD descriptor lets it turn notifications on.
        val svc = BluetoothGattService(ForeverScaleClient.FFB0_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(ForeverScaleClient.FFB1_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notify = BluetoothGattCharacteristic(ForeverScaleClient.FFB2_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(ForeverScaleClient.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        svc.addCharacteristic(write)
        svc.addCharacteristic(notify)
        shadowOf(gatt).addDiscoverableService(svc)
        shadowOf(gatt).allowCharacteristicNotification(notify)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // One second of looper time lets service discovery and the config writes run.
        idleFor(1_000)
        return gatt to notify
    }

    private fun Pair<BluetoothGatt, BluetoothGattCharacteristic>.send(bytes: ByteArray) {
        // Frames go straight into the app's GATT callback; idling then runs the UI updates it
        // posts.
        shadowOf(first).gattCallback.onCharacteristicChanged(first, second, bytes)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun morningWeighInWithTheScale() {
        // Write Weight is granted beforehand, so a saved weigh-in is also written to Health
        // Connect.
        shadowOf(app).grantPermissions("android.permission.health.WRITE_WEIGHT")
        val a = launch()
        a.findViewById<View>(R.id.btn_weigh).performClick()
        idleUntil { shadowOf(a).lastRequestedPermission != null }
        // The weigh button asks for scan and connect, in that order.
        assertEquals(scan, shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        a.answer(scan)
        // The shadow adapter starts disabled, so after the grant the session stops at this
        // message.
        idleUntil { a.status() == "Bluetooth nije dostupan ili je isključen" }

        shadowOf(adapter).setEnabled(true)
        val scale = ShadowBluetoothDevice.newInstance("C0:FF:EE:00:00:01")
        shadowOf(scale).setName("SWAN-1")
        shadowOf(adapter.bluetoothLeScanner)
            .addScanResult(ScanResult(scale, ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6)), -50, 0L))
        val link = a.session(scale)
        assertEquals("SWAN-1 spojena — stani na vagu", a.status())
        // The scale's address is saved so later sessions can find it.
        idleUntil { app.store.snapshot().scaleAddress == "C0:FF:EE:00:00:01" }
        // The last config frame: AC 02 FE 06 01 00 CC and the low byte of FE+06+01+00+CC.
        assertArrayEquals(byteArrayOf(0xAC.toByte(), 2, 0xFE.toByte(), 6, 1, 0, 0xCC.toByte(), 0xD1.toByte()), shadowOf(link.first).latestWrittenBytes)

        link.send(frame(121.3, stable = false))
        // An unstable frame only updates the live reading.
        assertEquals("121.3 kg", a.findViewById<TextView>(R.id.live_kg).text)
        link.send(frame(120.0, stable = true))
        // A stable frame ends the session and shows the result panel.
        idleUntil { a.findViewById<View>(R.id.panel_result).visibility == View.VISIBLE }
        assertEquals("Na planu ✓", a.findViewById<TextView>(R.id.result_title).text)
        assertEquals(120.0, app.store.snapshot().lastWeighKg!!, 0.0)
        val hc = sync {
            HealthConnectClient.getOrCreate(app)
                .readRecords(ReadRecordsRequest(WeightRecord::class, TimeRangeFilter.between(Instant.EPOCH, Instant.now().plusSeconds(60))))
        }
        // Exactly one weight record, the stable 120 kg, reaches Health Connect.
        assertEquals(listOf(120.0), hc.records.map { it.weight.inKilograms })

        // The next session finds the saved scale by its address alone, though it no longer gives its name.
        shadowOf(scale).setName(null)
        a.findViewById<View>(R.id.btn_continue).performClick()
        // Continue, then back to weigh, opens a new session from the result screen.
        a.findViewById<View>(R.id.btn_to_weigh).performClick()
        a.session(scale).send(frame(190.0, stable = true))
        idleUntil { a.findViewById<TextView>(R.id.result_title).text == "Iznad plana ✗" }
        assertEquals(190.0, app.store.snapshot().lastWeighKg!!, 0.0)
    }

    @Test
    fun frameRulesAndScanTimeout() {
        assertEquals(81.0 to false, ForeverScaleClient.parseSwanFrame(frame(81.0, stable = false)))
        assertEquals(81.0 to true, ForeverScaleClient.parseSwanFrame(frame(81.0, stable = true)))
        // A checksum off by one makes the frame rejected.
        assertNull(ForeverScaleClient.parseSwanFrame(frame(81.0, stable = true, bad = true)))
        // Weights of 0.4 kg and 300.1 kg are both rejected even when stable.
        assertNull(ForeverScaleClient.parseSwanFrame(frame(0.4, stable = true)))
        assertNull(ForeverScaleClient.parseSwanFrame(frame(300.1, stable = true)))
        // A frame one byte short is rejected.
        assertNull(ForeverScaleClient.parseSwanFrame(frame(81.0, stable = true).copyOf(7)))
        // The second form: FF at byte 2, kg in bytes 12..13, always stable from 20 kg on.
        val long = ByteArray(14).also { it[0] = 0xAC.toByte(); it[2] = 0xFF.toByte(); it[12] = 0x02; it[13] = 0xEE.toByte() }
        assertEquals(75.0 to true, ForeverScaleClient.parseSwanFrame(long))

        shadowOf(adapter).setEnabled(true)
        // Permissions granted up front let the click start scanning with no dialog.
        shadowOf(app).grantPermissions(*scan.toTypedArray())
        val a = launch()
        a.findViewById<View>(R.id.btn_weigh).performClick()
        idleFor(59_000)
        // With no scan results, the search is still running after 59 s.
        assertEquals("Tražim SWAN vagu… (0 BLE)", a.status())
        idleFor(2_000)
        // By 61 s the scan has given up, so the timeout lies between 59 and 61 seconds.
        assertEquals("SWAN vaga nije nađena (0 BLE). Uključi vagu (stani na nju) dok Britelix skenira.", a.status())
    }
}
