/*
 * Manages Bluetooth LE adapter state, scanning and device connections behind the BleManager
 * interface. Adapter on/off broadcasts reach a lazily built receiver, which fans them out to
 * stateChangeListeners. Scan results, single or batched, become ExtendedBleDevice entries keyed by
 * address in discoveredDevices; entries not seen for over 10 seconds are pruned, and any change is
 * reported to scanListener as a list. connect moves a device from discoveredDevices into
 * connectedDevices, and disconnect moves it back. Public calls that need a usable adapter go
 * through withAdapter, so they throw before touching the maps when Bluetooth is missing or off.
 */
package app.ble.manager

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.ParcelUuid
import androidx.core.util.Consumer
import listener.CharacteristicListener
import listener.ConnectionListener
import listener.ScanListener
import app.ble.model.BleErrorException
import app.ble.model.BluetoothAdapterState
import app.ble.model.BluetoothDisabledException
import app.ble.model.BluetoothUnavailableException
import app.ble.model.DeviceNotFoundException
import app.ble.model.ExtendedBleDevice
import app.ble.model.GattConnection
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/**
 * Both listeners passed in here are attached to every GattConnection that the scan callback
 * creates, so connection and notification events for all devices arrive through these two objects.
 */
class BluetoothLeManager(context: Context,
                         private val connectionStateListener: ConnectionListener,
                         private val characteristicListener: CharacteristicListener) : BleManager {

    private val appContext = context.applicationContext
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Null when the device has no Bluetooth hardware; every method checks this before using the
     * adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter
    /**
     * A copy-on-write list lets a listener remove itself from inside accept, as the one-shot
     * consumer in openAdapter does, without breaking the receiver's loop.
     */
    private val stateChangeListeners = CopyOnWriteArrayList<Consumer<Boolean>>()
    /**
     * Insertion order is kept, so the lists given to scanListener and getDevices follow the order
     * in which devices were first seen.
     */
    private val discoveredDevices = linkedMapOf<String, ExtendedBleDevice>()
    /**
     * Holds devices that findDevice must still resolve after they are pruned from, or moved out
     * of, discoveredDevices.
     */
    private val connectedDevices = hashMapOf<String, ExtendedBleDevice>()

    private var scanStateListener: ((Boolean) -> Unit)? = null
    private var scanListener: ScanListener? = null
    /**
     * No shown method assigns this, so it stays null unless set elsewhere in the class.
     */
    private var permissionCallback: ((requestCode: Int, permissions: Array<out String>, grantResults: IntArray) -> Boolean)? = null

    private val stateChangedFilter by lazy { IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED) }

    private val stateChangedReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (bluetoothAdapter != null) {
                    // A broadcast without the extra counts as STATE_OFF. The TURNING_ON and
                    // TURNING_OFF states match no branch and are ignored.
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {
                        BluetoothAdapter.STATE_ON -> {
                            for (consumer in stateChangeListeners) {
                                consumer.accept(true)
                            }
                        }
                        BluetoothAdapter.STATE_OFF -> {
                            for (consumer in stateChangeListeners) {
                                consumer.accept(false)
                            }
                        }
                    }
                }
            }
        }
    }

    private var scanning = false
    private val scanResultCallback by lazy {
        object : ScanCallback() {
            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                // Batched delivery happens only when startDiscovery set a report delay.
                super.onBatchScanResults(results)
                // Connected devices are copied into connectedDevices before pruning. This way
                // findDevice still finds them after they drop out of discoveredDevices.
                for ((k, v) in discoveredDevices) {
                    if (v.bleDeviceDelegate.isConnected) {
                        connectedDevices[k] = v
                    }
                }
                var changed = false
                // One timestamp serves the whole batch, both for stamping new entries and for the
                // staleness check below.
                val currentMillis = System.currentTimeMillis()
                for (result in results) {
                    val discoveredDevice = discoveredDevices[result.device.address]
                    if (discoveredDevice != null) {
                        // The Boolean from updateFromScan alone decides whether an update to a
                        // known device triggers a report.
                        if (discoveredDevice.updateFromScan(result)) {
                            changed = true
                        }
                    } else {
                        // The name comes from the advertised scan record first, then the name
                        // cached on the device, then the literal "Unnamed".
                        val name = result.scanRecord?.deviceName
                            ?: result.device.name
                            ?: "Unnamed"
                        val ble = GattConnection(result.device)
                        ble.setConnectionListener { c ->
                            connectionStateListener.onConnectionStateChanged(ble.getDevice().address, c)
                            // As on the single-result path, a disconnect drops it from connectedDevices.
                            if (!c) {
                                connectedDevices.remove(ble.getDevice().address)
                            }
                        }
                        ble.setNotificationListener(characteristicListener)
                        discoveredDevices[result.device.address] =
                            ExtendedBleDevice(
                                ble,
                                name,
                                currentMillis,
                                result.rssi,
                                result.scanRecord?.serviceData,
                                result.scanRecord?.manufacturerSpecificData
                            )
                        changed = true
                    }
                }
                // Drop devices not seen for more than 10 seconds
                val iterator = discoveredDevices.iterator()
                while (iterator.hasNext()) {
                    val d = iterator.next().value
                    // For example, an entry stamped at 1000 ms is removed at 12001 ms (11001 >
                    // 10000) but kept at 11000 ms, where the gap equals the limit exactly.
                    if (abs(currentMillis - d.lastUpdatedTime) > 10000) {
                        iterator.remove()
                        changed = true
                    }
                }
                if (changed) {
                    // A copy is passed, so later changes to the map do not alter a list that a
                    // listener already holds.
                    scanListener?.onScanResultsUpdated(discoveredDevices.values.toList())
                }
            }

            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)
                scanListener?.onScanError(BleErrorException("Scan bluetooth devices failed. Error code was $errorCode"))
                // The scan-state listener hears false here, but the scanning flag is left as it
                // was, so adapterState can still report scanning.
                scanStateListener?.invoke(false)
            }

            override fun onScanResult(callbackType: Int, result: ScanResult) {
                super.onScanResult(callbackType, result)
                // Same copy as in the batch path. It runs on every single result before pruning,
                // so a connected device is never lost to findDevice.
                for ((k, v) in discoveredDevices) {
                    if (v.bleDeviceDelegate.isConnected) {
                        connectedDevices[k] = v
                    }
                }
                val currentMillis = System.currentTimeMillis()
                var changed = false
                val address = result.device.address
                val discoveredDevice = discoveredDevices[address]

                if (discoveredDevice != null) {
                    // The result is assigned directly rather than OR-ed, but changed starts as
                    // false, so the effect is the same.
                    changed = discoveredDevice.updateFromScan(result)
                } else {
                    val name = result.scanRecord?.deviceName
                        ?: result.device.name
                        ?: "Unnamed"
                    val ble = GattConnection(result.device)
                    ble.setConnectionListener { c ->
                        connectionStateListener.onConnectionStateChanged(address, c)
                        if (!c) {
                            // On disconnect this listener also removes the address from
                            // connectedDevices, so findDevice stops resolving it there.
                            connectedDevices.remove(address)
                        }
                    }
                    ble.setNotificationListener(characteristicListener)
                    discoveredDevices[address] =
                        ExtendedBleDevice(
                            ble,
                            name,
                            currentMillis,
                            result.rssi,
                            result.scanRecord?.serviceData,
                            result.scanRecord?.manufacturerSpecificData
                        )
                    changed = true
                }

                // Drop devices not seen for more than 10 seconds
                val iterator = discoveredDevices.iterator()
                while (iterator.hasNext()) {
                    val d = iterator.next().value
                    if (abs(currentMillis - d.lastUpdatedTime) > 10000) {
                        iterator.remove()
                        changed = true
                    }
                }

                if (changed) {
                    scanListener?.onScanResultsUpdated(discoveredDevices.values.toList())
                }
            }
        }
    }

    init {
        // The receiver is registered on the application context as soon as the manager is built,
        // so openAdapter and observeEnabled consumers hear every later on/off change.
        appContext.registerReceiver(stateChangedReceiver, stateChangedFilter)
    }

    /**
     * Throws BluetoothUnavailableException with no adapter and BluetoothDisabledException when it
     * is off; otherwise returns whatever block returns.
     */
    private inline fun <T> withAdapter(block: (BluetoothAdapter) -> T): T {
        val adapter = bluetoothAdapter
            ?: throw BluetoothUnavailableException()
        if (!adapter.isEnabled) {
            throw BluetoothDisabledException()
        }
        return block(adapter)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray): Boolean
            = permissionCallback?.invoke(requestCode, permissions, grantResults) ?: false

    override fun setScanStateListener(consumer: (Boolean) -> Unit) {
        this.scanStateListener = consumer
    }


    override fun adapterState(): BluetoothAdapterState
            = if (bluetoothAdapter == null) {
        BluetoothAdapterState(false, false)
    } else {
        // scanning reflects only whether the last startScan call threw, not later asynchronous
        // failures.
        BluetoothAdapterState(bluetoothAdapter.isEnabled, scanning)
    }

    /**
     * Connected devices are checked first, so a connected device is found even after it has left
     * discoveredDevices.
     */
    override fun findDevice(deviceId: String): GattConnection = withAdapter { _ ->
        val ble = connectedDevices[deviceId]
            ?: discoveredDevices[deviceId]

        ble?.bleDeviceDelegate
            ?: throw DeviceNotFoundException(deviceId)
    }

    override fun addScanListener(callback: ScanListener) {
        this.scanListener = callback
    }

    override fun getDevices(): List<ExtendedBleDevice> = withAdapter { _ ->
        discoveredDevices.values.toList()
    }

    /**
     * With Bluetooth already on, consumer is called at once. If enable() is accepted, success
     * waits for the STATE_ON broadcast. A missing adapter or a refused enable() gives a failure.
     */
    override fun openAdapter(consumer: (Result<Unit>) -> Unit) {
        if (bluetoothAdapter?.isEnabled == true) {
            consumer(Result.success(Unit))
            return
        }
        if (bluetoothAdapter?.enable() == true) {
            val init = object : Consumer<Boolean> {
                override fun accept(t: Boolean) {
                    // Only an on event completes the request. An off event leaves the consumer
                    // registered and waiting.
                    if (t) {
                        consumer(Result.success(Unit))
                        stateChangeListeners.remove(this)
                    }
                }
            }
            stateChangeListeners.add(init)
        } else {
            consumer(Result.failure(BluetoothUnavailableException()))
        }
    }

    override fun connect(context: Context, deviceId: String, callback: (Int) -> Unit) {
        // Only discoveredDevices is searched, so a device already moved to connectedDevices is
        // reported as not found.
        val device = withAdapter { adapter ->
            discoveredDevices[deviceId] ?: throw DeviceNotFoundException(deviceId)
        }

        device.bleDeviceDelegate.connect(context) { status ->
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // On success the device moves maps. Any other status leaves both maps untouched
                // and is only passed on to callback.
                connectedDevices[deviceId] = device
                discoveredDevices.remove(deviceId)
            }

            callback(status)
        }
    }

    @SuppressLint("MissingPermission")
    override fun stopDiscovery() {
        // Without an adapter nothing is stopped and no listener is notified.
        val adapter = bluetoothAdapter ?: return
        scanStateListener?.invoke(false)
        adapter.bluetoothLeScanner?.stopScan(scanResultCallback)
        this.scanning = false
        scanListener?.onScanStopped()
    }

    override fun observeEnabled(consumer: Consumer<Boolean>) {
        stateChangeListeners.add(consumer)
    }

    @SuppressLint("MissingPermission")
    override fun startDiscovery(
        serviceUuids: List<String>?,
        flag: Boolean,
        reportDelay: Long,
        clearDevices: Boolean,
        callback: (Result<Unit>) -> Unit) {

        // When the map is not cleared, every kept device is stamped with the current time, so it
        // survives the 10-second pruning for a full window after the new scan starts.
        if (clearDevices) {
            discoveredDevices.clear()
        } else {
            for (device in discoveredDevices) {
                device.value.lastUpdatedTime = System.currentTimeMillis()
            }
        }

        withAdapter { adapter ->
            adapter.bluetoothLeScanner?.stopScan(scanResultCallback)
            this.scanning = false
            // A null list means no filters, so every advertising device is reported.
            val filters = serviceUuids?.map { uuid ->
                ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(uuid))
                    .build()
            }
            scanStateListener?.invoke(true)
            val builder = ScanSettings.Builder()
            // A delay only takes effect when the hardware supports offloaded batching; otherwise
            // results arrive one at a time through onScanResult.
            if (reportDelay > 0L && adapter.isOffloadedScanBatchingSupported) {
                builder.setReportDelay(reportDelay)
            }
            val settings = builder.build()
            // Any exception thrown while starting the scan, including one from looking up the
            // scanner, becomes a failed Result instead of propagating.
            val res = runCatching {
                adapter.bluetoothLeScanner.startScan(filters, settings, scanResultCallback)
            }
            scanning = res.isSuccess
            // A scanner that failed to start is reported stopped again.
            if (!scanning) scanStateListener?.invoke(false)
            callback(res)
        }
    }

    @SuppressLint("MissingPermission")
    override fun closeAdapter() {
        // Without an adapter this returns quietly; a refused disable() throws instead.
        if (!(bluetoothAdapter?.disable() ?: return)) {
            throw BleErrorException("Error during disable bluetooth adapter.")
        }
    }

    override fun disconnect(deviceId: String) {
        // Only a connected device is disconnected. The device returns to discoveredDevices with
        // its old lastUpdatedTime, so the next scan callback prunes it if that time is more than
        // 10 seconds old.
        val device = connectedDevices.remove(deviceId)
        if (device != null) {
            device.bleDeviceDelegate.disconnect()
            discoveredDevices[deviceId] = device
        }
    }

    companion object
}
