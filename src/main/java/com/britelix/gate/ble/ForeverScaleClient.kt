/*
 * Finds a BLE weighing scale, connects to it and publishes its progress and weight readings as
 * state flows. startMorningSession starts an unfiltered scan with a 60 s watchdog. handleScan
 * counts devices and connects to the first one that matches. The GATT callbacks then discover the
 * FFB0 service, enable FFB2 notifications and send configuration frames over FFB1. handleNotify
 * turns each incoming frame into liveKg and stableKg through parseSwanFrame. The session's shared
 * mutable state (gatt, cfgChar, scanJob, preferredAddress, seenAddresses) is torn down by stop and
 * reset at the next session start.
 */
package com.britelix.gate.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * SWAN BLE vaga.
 * Servis 0xFFB0: FFB1 write (config), FFB2 notify (težina)
 */
class ForeverScaleClient(
    private val context: Context,
    private val scope: CoroutineScope
) {
    /**
     * One matching device as first seen; rssi keeps the value from that first sighting, because
     * rememberFound ignores repeats.
     */
    data class FoundScale(val address: String, val name: String, val rssi: Int)

    /**
     * Progress states published through status. Scanning carries the count of distinct addresses
     * seen so far. Error holds a user-facing message that stop keeps unless clearError is set.
     */
    sealed class Status {
        data object Idle : Status()
        data object NoAdapter : Status()
        data class Scanning(val seen: Int = 0) : Status()
        data class Connecting(val name: String) : Status()
        data class Live(val name: String) : Status()
        data class Error(val message: String) : Status()
    }

    private val _status = MutableStateFlow<Status>(Status.Idle)
    val status: StateFlow<Status> = _status.asStateFlow()

    /**
     * Latest weight from any valid frame, stable or not; null until the first frame of a session.
     */
    private val _liveKg = MutableStateFlow<Double?>(null)
    val liveKg: StateFlow<Double?> = _liveKg.asStateFlow()

    /**
     * Weight from the last frame flagged stable; reset to null at each session start.
     */
    private val _stableKg = MutableStateFlow<Double?>(null)
    val stableKg: StateFlow<Double?> = _stableKg.asStateFlow()

    private val _found = MutableStateFlow<List<FoundScale>>(emptyList())
    val found: StateFlow<List<FoundScale>> = _found.asStateFlow()

    /**
     * Distinct addresses of every device seen in the current session; its size feeds
     * Scanning.seen.
     */
    private var seenAddresses = mutableSetOf<String>()

    private var gatt: BluetoothGatt? = null
    /**
     * Set in onServicesDiscovered; sendSwanConfig does nothing while it is null, and stop clears
     * it.
     */
    private var cfgChar: BluetoothGattCharacteristic? = null
    private var scanJob: Job? = null
    /**
     * Address that matches even when the name and the advertised services do not; set per session,
     * then replaced by the device address after a stable reading.
     */
    private var preferredAddress: String? = null

    /**
     * Looked up on every access, so it is null whenever the system gives no BluetoothManager or
     * adapter.
     */
    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Readings and the seen set are cleared before the adapter check, so a session without
     * Bluetooth still shows null weights and NoAdapter.
     */
    fun startMorningSession(preferredAddress: String? = null) {
        this.preferredAddress = preferredAddress
        _liveKg.value = null
        _stableKg.value = null
        seenAddresses = mutableSetOf()
        val ad = adapter
        if (ad == null || !ad.isEnabled) {
            _status.value = Status.NoAdapter
            return
        }
        // Tears down any earlier scan or GATT connection and forces Idle, even after an Error,
        // before the new scan begins.
        stop(clearError = true)
        _status.value = Status.Scanning(0)
        Log.i(TAG, "scan start prefer=$preferredAddress (SWAN/AiCare)")

        // Watchdog: once connect cancels this job the delay ends early and the check below never
        // runs. After 60 s with no connection, no reading and status still Scanning, an Error
        // quoting the seen count replaces it.
        scanJob = scope.launch(Dispatchers.Main) {
            startScan(ad)
            delay(60_000L)
            stopScan(ad)
            val st = _status.value
            if (gatt == null && _liveKg.value == null && st is Status.Scanning) {
                _status.value = Status.Error(
                    "SWAN vaga nije nađena (${st.seen} BLE). Uključi vagu (stani na nju) dok Britelix skenira."
                )
            }
        }
    }

    /**
     * Cancels the watchdog, stops scanning and disconnects and closes GATT, swallowing any
     * exception. An Error survives unless clearError is true, so the last failure stays visible.
     */
    fun stop(clearError: Boolean = false) {
        scanJob?.cancel()
        scanJob = null
        adapter?.let { stopScan(it) }
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        gatt = null
        cfgChar = null
        if (clearError || _status.value !is Status.Error) {
            _status.value = Status.Idle
        }
    }

    @SuppressLint("MissingPermission")
    private fun startScan(ad: BluetoothAdapter) {
        // Without a LE scanner this sets Error; the watchdog still waits 60 s but then finds a
        // non-Scanning status and leaves the Error alone.
        val scanner = ad.bluetoothLeScanner ?: run {
            _status.value = Status.Error("BLE skener nije dostupan")
            return
        }
        _found.value = emptyList()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
            .build()
        try {
            // Bez filtera — skenira sve BLE uređaje
            scanner.startScan(null, settings, scanCb)
        } catch (e: Exception) {
            _status.value = Status.Error(e.message ?: "Scan error")
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopScan(ad: BluetoothAdapter) {
        try { ad.bluetoothLeScanner?.stopScan(scanCb) } catch (_: Exception) {}
    }

    /**
     * A single callback object is kept so that stopScan unregisters the same instance startScan
     * registered.
     */
    private val scanCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handleScan(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            for (r in results) handleScan(r)
        }

        // Replacing Scanning with Error also keeps the watchdog from posting its own timeout
        // message.
        override fun onScanFailed(errorCode: Int) {
            _status.value = Status.Error("Scan fail ($errorCode)")
        }
    }

    @SuppressLint("MissingPermission")
    private fun handleScan(result: ScanResult) {
        val device = result.device ?: return
        val addr = device.address ?: return
        // The name falls back from the device name to the advertised name, and then to an empty
        // string.
        val name = device.name ?: result.scanRecord?.deviceName ?: ""
        val uuids = result.scanRecord?.serviceUuids?.map { it.uuid } ?: emptyList()

        // add returns true only for a new address, so the count rises once per device however
        // often it advertises.
        if (seenAddresses.add(addr)) {
            Log.i(TAG, "seen #${seenAddresses.size} name='${name.ifBlank { "?" }}' addr=$addr rssi=${result.rssi} uuids=$uuids")
            if (_status.value is Status.Scanning) {
                _status.value = Status.Scanning(seenAddresses.size)
            }
        }

        // A device matches by name (starts with SWAN, equals ICOMON or YG, or contains Forever,
        // all ignoring case), by advertising FFB0 or D618, or by being the preferred address.
        val forever = name.startsWith("SWAN", true) ||
            name.equals("ICOMON", true) ||
            name.equals("YG", true) ||
            name.contains("Forever", true) ||
            uuids.any { it == FFB0_SERVICE || it == D618_SERVICE } ||
            preferredAddress?.equals(addr, true) == true

        if (!forever) return

        rememberFound(addr, name.ifBlank { "SWAN" }, result.rssi)

        // After a connection has started, further matches are only listed in found; the first
        // match wins.
        if (gatt != null) return

        connect(device, name.ifBlank { "SWAN" })
    }

    /**
     * A new sorted list is assigned so collectors see a change; a known address leaves the value
     * untouched.
     */
    private fun rememberFound(addr: String, name: String, rssi: Int) {
        val list = _found.value.toMutableList()
        if (list.none { it.address == addr }) {
            list.add(FoundScale(addr, name, rssi))
            _found.value = list.sortedByDescending { it.rssi }
        }
    }

    /**
     * Stops the scan and cancels the watchdog first. gatt is assigned at once, so handleScan skips
     * later matches; autoConnect is false, so the attempt is direct.
     */
    @SuppressLint("MissingPermission")
    private fun connect(device: BluetoothDevice, name: String) {
        adapter?.let { stopScan(it) }
        scanJob?.cancel()
        _status.value = Status.Connecting(name)
        Log.i(TAG, "connect SWAN $name ${device.address}")
        gatt = device.connectGatt(context, false, gattCb, BluetoothDevice.TRANSPORT_LE)
    }

    private val gattCb = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            Log.i(TAG, "conn status=$status state=$newState")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    g.requestMtu(64)
                    g.discoverServices()
                }
                // A disconnect counts as an Error only when no weight has been read yet.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    if (_stableKg.value == null && _liveKg.value == null) {
                        _status.value = Status.Error("SWAN veza prekinuta — stani ponovo na vagu")
                    }
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                _status.value = Status.Error("GATT services fail")
                return
            }
            val name = g.device?.name ?: "SWAN"
            Log.i(TAG, "services: ${g.services.map { it.uuid.toString() }.joinToString()}")

            val svc = g.getService(FFB0_SERVICE)
            if (svc == null) {
                _status.value = Status.Error("Nema FFB0 servisa (nije SWAN/AiCare?)")
                return
            }
            cfgChar = svc.getCharacteristic(FFB1_WRITE)
            val notify = svc.getCharacteristic(FFB2_NOTIFY)
            if (notify == null || cfgChar == null) {
                _status.value = Status.Error("Nema FFB1/FFB2 karakteristika")
                return
            }
            enableNotify(g, notify)
            _status.value = Status.Live(name)

            // The config sequence goes out 300 ms after discovery. onDescriptorWrite also sends it
            // 150 ms after a successful CCCD write.
            scope.launch(Dispatchers.Main) {
                delay(300)
                sendSwanConfig(g)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            Log.i(TAG, "CCCD status=$status")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                scope.launch(Dispatchers.Main) {
                    delay(150)
                    sendSwanConfig(g)
                }
            }
        }

        // This deprecated overload reads the bytes from the characteristic; the overload below
        // receives them directly. Both feed handleNotify.
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            handleNotify(g, characteristic.value)
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            handleNotify(gatt, value)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            Log.i(TAG, "write status=$status")
        }
    }

    @SuppressLint("MissingPermission")
    private fun handleNotify(g: BluetoothGatt, value: ByteArray?) {
        if (value == null || value.isEmpty()) return
        val hex = value.joinToString(" ") { "%02X".format(it) }
        Log.i(TAG, "notify ${value.size}B: $hex")

        val parsed = parseSwanFrame(value) ?: return
        val (kg, stable) = parsed
        Log.i(TAG, "SWAN kg=$kg stable=$stable")
        _liveKg.value = kg
        if (stable) {
            _stableKg.value = kg
            preferredAddress = g.device?.address
        }
        _status.value = Status.Live(g.device?.name ?: "SWAN")
    }

    @SuppressLint("MissingPermission")
    internal fun sendSwanConfig(g: BluetoothGatt) {
        val ch = cfgChar ?: return
        val cal = Calendar.getInstance()
        val year = (cal.get(Calendar.YEAR) - 2000).coerceIn(0, 99)
        val month = cal.get(Calendar.MONTH) + 1
        val day = cal.get(Calendar.DAY_OF_MONTH)
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val minute = cal.get(Calendar.MINUTE)
        val second = cal.get(Calendar.SECOND)

        // Six frames go out 80 ms apart. Android runs one GATT operation at a time, and
        // writeCharacteristic returns false while one is pending; here that result is only logged.
        scope.launch(Dispatchers.Main) {
            writeCfg(g, ch, 0xF7, 0, 0, 0)
            delay(80)
            writeCfg(g, ch, 0xFA, 0, 0, 0)
            delay(80)
            writeCfg(g, ch, 0xFB, 1, 40, 185)
            delay(80)
            writeCfg(g, ch, 0xFD, year, month, day)
            delay(80)
            writeCfg(g, ch, 0xFC, hour, minute, second)
            delay(80)
            writeCfg(g, ch, 0xFE, 6, 1, 0)
            Log.i(TAG, "SWAN config sent — stani na vagu")
        }
    }

    // Okvir: AC 02 b2 b3 b4 b5 CC zbir(bajtovi 2..6)
    @SuppressLint("MissingPermission")
    private fun writeCfg(
        g: BluetoothGatt,
        ch: BluetoothGattCharacteristic,
        b2: Int,
        b3: Int,
        b4: Int,
        b5: Int,
    ) {
        val buf = ByteArray(8)
        buf[0] = 0xAC.toByte()
        buf[1] = 0x02.toByte()
        buf[2] = (b2 and 0xFF).toByte()
        buf[3] = (b3 and 0xFF).toByte()
        buf[4] = (b4 and 0xFF).toByte()
        buf[5] = (b5 and 0xFF).toByte()
        buf[6] = 0xCC.toByte()
        // For command F7 with zero arguments, 0xF7 + 0xCC = 0x1C3, so byte 7 is C3; parseSwanFrame
        // checks incoming frames with the same rule.
        val sum = (buf[2].toInt() and 0xFF) + (buf[3].toInt() and 0xFF) + (buf[4].toInt() and 0xFF) + (buf[5].toInt() and 0xFF) + (buf[6].toInt() and 0xFF)
        buf[7] = (sum and 0xFF).toByte()

        ch.value = buf
        // WRITE_TYPE_DEFAULT asks for a write with response; the outcome arrives in
        // onCharacteristicWrite.
        ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        val ok = g.writeCharacteristic(ch)
        Log.i(TAG, "cfg ${"%02X".format(b2)} ok=$ok")
    }

    @SuppressLint("MissingPermission")
    private fun enableNotify(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
        g.setCharacteristicNotification(ch, true)
        val desc = ch.getDescriptor(CCCD) ?: return
        desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        g.writeDescriptor(desc)
    }

    companion object {
        private const val TAG = "BritelixScale"
        val FFB0_SERVICE: UUID = uuid16(0xFFB0)
        val FFB1_WRITE: UUID = uuid16(0xFFB1)
        val FFB2_NOTIFY: UUID = uuid16(0xFFB2)
        val D618_SERVICE: UUID = uuid16(0xD618)
        /**
         * The standard Client Characteristic Configuration descriptor, written to turn
         * notifications on.
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * Puts a 16-bit id into the Bluetooth base UUID; 0xFFB0 becomes
         * 0000ffb0-0000-1000-8000-00805f9b34fb.
         */
        private fun uuid16(id: Int): UUID =
            UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id))

        /** @return Pair(kg, stable) ili null */
        fun parseSwanFrame(d: ByteArray): Pair<Double, Boolean>? {
            // An accepted frame has at least 8 bytes, starts with AC and has a type byte from 0 to
            // 3.
            if (d.size < 8) return null
            if (d[0].toInt() and 0xFF != 0xAC) return null
            val type = d[1].toInt() and 0xFF
            if (type !in listOf(0, 1, 2, 3)) return null

            // Short form: byte 6 of CA gives stable=true and CE gives stable=false, both behind
            // the checksum of bytes 2..6.
            val b6 = d[6].toInt() and 0xFF
            if (b6 == 0xCE || b6 == 0xCA) {
                var sum = 0
                for (i in 2..6) sum += d[i].toInt() and 0xFF
                if (sum and 0xFF != d[7].toInt() and 0xFF) {
                    Log.w(TAG, "bad checksum")
                    return null
                }
                // The weight is a big-endian count of tenths: d[2]=0x02 and d[3]=0xBC give 700,
                // which is 70.0 kg. Values outside 0.5..300 kg are dropped.
                val raw = ((d[2].toInt() and 0xFF) shl 8) or (d[3].toInt() and 0xFF)
                val kg = raw / 10.0
                if (kg < 0.5 || kg > 300) return null
                return kg to (b6 == 0xCA)
            }

            // Drugi oblik okvira: 0xFF na d[2], težina u d[12],d[13] (deci, BE)
            if (d.size >= 14 && d[2].toInt() and 0xFF == 0xFF) {
                val kg = readDeciBE(d, 12)
                // This form is always reported as stable, within a narrower 20..300 kg range;
                // bytes 03 E8 at 12..13 give 100.0 kg.
                if (kg in 20.0..300.0) return kg to true
            }
            return null
        }

        /**
         * Reads bytes off and off+1 as an unsigned big-endian value in tenths; the caller must
         * make sure off+1 is in range.
         */
        private fun readDeciBE(d: ByteArray, off: Int): Double {
            val hi = d[off].toInt() and 0xFF
            val lo = d[off + 1].toInt() and 0xFF
            return ((hi shl 8) or lo) / 10.0
        }
    }
}
