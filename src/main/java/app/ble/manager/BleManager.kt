package app.ble.manager

import android.content.Context
import androidx.core.util.Consumer
import app.ble.model.BluetoothAdapterState
import app.ble.model.ExtendedBleDevice
import app.ble.model.GattConnection
import listener.ScanListener

/**
 * The Bluetooth LE side that the method handlers and event bridges work through.
 */
interface BleManager {
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean

    fun setScanStateListener(consumer: (Boolean) -> Unit)

    fun adapterState(): BluetoothAdapterState

    fun findDevice(deviceId: String): GattConnection

    fun addScanListener(callback: ScanListener)

    fun getDevices(): List<ExtendedBleDevice>

    fun openAdapter(consumer: (Result<Unit>) -> Unit)

    fun connect(context: Context, deviceId: String, callback: (Int) -> Unit)

    fun stopDiscovery()

    /**
     * [consumer] hears true when the adapter turns on and false when it turns off.
     */
    fun observeEnabled(consumer: Consumer<Boolean>)

    fun startDiscovery(
        serviceUuids: List<String>?,
        flag: Boolean,
        reportDelay: Long,
        clearDevices: Boolean,
        callback: (Result<Unit>) -> Unit
    )

    fun closeAdapter()

    fun disconnect(deviceId: String)
}
