/*
 * Wraps one BluetoothDevice's GATT link in callback-style methods for connecting, discovering
 * services, writing characteristics, toggling notifications, and reading MTU and RSSI. Each
 * request goes through withGatt, then withService and withCharacteristic, which resolve the link,
 * service and characteristic or throw a GattException subclass. So nothing but connect works until
 * onConnectionStateChange has reported the connected state. Replies land in the single
 * gattCallback object, which passes each one to the callback saved by the matching request.
 * Connect, services, MTU and RSSI each have one slot; writes use a per-characteristic queue and
 * notification setup a per-descriptor map. A disconnection, or any failing state-change status,
 * closes and drops the BluetoothGatt handle.
 */
package app.ble.model

import listener.CharacteristicListener
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.util.Consumer
import java.util.UUID

class GattConnection (private val device: BluetoothDevice) {

    private var gatt: BluetoothGatt? = null
    /**
     * Set only by state-change callbacks and cleared by disconnect(); withGatt refuses every
     * request while it is false.
     */
    private var connected: Boolean = false
    private var servicesDiscovered = false
    /**
     * Told true or false on each connected or disconnected state change, before connectCallback
     * runs.
     */
    private var connectionListener: ((Boolean) -> Unit)? = null
    /**
     * Gets the device address, the service and characteristic UUID strings and the raw bytes of
     * each notification.
     */
    private var notificationListener: CharacteristicListener? = null
    /**
     * Single slots, each holding the latest pending request's callback and cleared once it fires,
     * so a second request before the reply replaces the first callback.
     */
    private var servicesCallback: ((List<BluetoothGattService>) -> Unit)? = null
    private var connectCallback: ((Int) -> Unit)? = null
    private var rssiCallback: ((Int) -> Unit)? = null
    private var mtuCallback: ((Int?) -> Unit)? = null
    /**
     * Keyed by characteristic UUID string, and each list is first-in first-out, so replies are
     * matched to writes in the order they were issued to that characteristic.
     */
    private val pendingWriteCallbacks = mutableMapOf<String, MutableList<Consumer<Int>>>()
    // internal callback in the main thread
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by descriptor UUID alone, so two characteristics awaiting the same descriptor type
     * share one entry and the later completer replaces the earlier.
     */
    private val descriptorWriteCallbacks = mutableMapOf<String, (Int) -> Unit>()
    private val gattCallback = object : BluetoothGattCallback() {

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)
            servicesDiscovered = status == BluetoothGatt.GATT_SUCCESS
            // The service list is passed on whatever the status, so a failed discovery can hand
            // over an empty list.
            servicesCallback?.invoke(gatt.services)
            servicesCallback = null
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            when (newState) {
                BluetoothProfile.STATE_DISCONNECTED -> {
                    setConnected(false)
                    // Dropping the handle here makes the next connect() build a fresh
                    // BluetoothGatt instead of reusing this one.
                    this@GattConnection.close()
                }
                BluetoothProfile.STATE_CONNECTED -> {
                    setConnected(true)
                }
            }
            // A non-success status closes the handle whatever newState is, and connectCallback
            // still receives that status.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                this@GattConnection.close()
            }
            connectCallback?.invoke(status)
            connectCallback = null
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            super.onCharacteristicChanged(gatt, characteristic)
            notificationListener?.onCharacteristicChanged(device.address, characteristic.service.uuid.toString()
                , characteristic.uuid.toString(), characteristic.value)
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            super.onReadRemoteRssi(gatt, rssi, status)
            rssiCallback?.invoke(rssi)
            rssiCallback = null
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtuCallback?.invoke(mtu)
            } else {
                // A failed request reports null rather than the MTU value the stack passed.
                mtuCallback?.invoke(null)
            }
            mtuCallback = null
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            // remove() lets each registration answer at most one descriptor write; the completer
            // set by setNotificationEnabled ignores the status.
            val callback = descriptorWriteCallbacks.remove(descriptor.uuid.toString())
            callback?.invoke(status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            val callbacks = pendingWriteCallbacks[characteristic.uuid.toString()]
            // Takes the oldest waiting callback for this characteristic; a missing or empty queue
            // yields null and the reply is dropped. Removal happens on the callback thread, while
            // the consumer runs later on the main thread.
            val cb = callbacks?.takeIf { it.isNotEmpty() }?.removeAt(0)
            mainHandler.post {
                cb?.accept(status)
            }
        }

    }

    fun close() {
        gatt?.close()
        gatt = null
    }

    /**
     * Reuses the current handle when gatt.connect() accepts a reconnect; otherwise it opens a new
     * one with autoConnect false and forces the LE transport on API 23 and later. The callback
     * waits for the next state change and gets its status, or -1 at once when no handle was made.
     */
    fun connect(context: Context, callback: (Int) -> Unit) {
        var g: BluetoothGatt? = gatt
        if (gatt == null || !gatt!!.connect()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                g = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            } else {
                g = device.connectGatt(context, false, gattCallback)
            }
            gatt = g
        }
        if (g != null) {
            connectCallback = callback
        } else {
            callback(-1)
        }
    }

    fun disconnect() {
        // Only clears the local flag; the handle stays until onConnectionStateChange reports
        // disconnection and closes it.
        gatt?.disconnect()
        connected = false
    }

    val isConnected: Boolean get() {
        return connected
    }

    fun getDevice(): BluetoothDevice {
        return device
    }

    fun discoverServices(callback: (List<BluetoothGattService>) -> Unit) {
        return withGatt {
            // Services cached by an earlier discovery are handed back at once; otherwise the
            // callback waits for onServicesDiscovered.
            if (it.services.isNullOrEmpty()) {
                it.discoverServices()
                servicesCallback = callback
            } else {
                callback(it.services)
            }
        }
    }

    fun setNotificationListener(listener: CharacteristicListener) {
        notificationListener = listener
    }

    fun setConnectionListener(consumer: (Boolean) -> Unit) {
        connectionListener = consumer
    }

    private fun setConnected(connected: Boolean) {
        this.connected = connected
        connectionListener?.invoke(connected)
    }

    /**
     * Throws DeviceNotConnectedException when the link is down and ServiceNotFoundException for an
     * absent service; a malformed id makes UUID.fromString throw IllegalArgumentException.
     */
    fun getCharacteristics(serviceId: String): List<BluetoothGattCharacteristic> {
        return withGatt {
            withService(it, serviceId) {
                return@withService it.characteristics
            }
        }
    }

    fun writeCharacteristic(serviceId: String, characteristicId: String, value: ByteArray, writeType: Int?
                            , withResponse: Boolean, callback: Consumer<Boolean>) {
        return withGatt { g ->
            withService(g, serviceId) { s ->
                withCharacteristic(s, characteristicId) { c ->
                    c.value = value
                    // An explicit writeType wins. Otherwise a characteristic that advertises
                    // write-without-response gets WRITE_TYPE_NO_RESPONSE. Example: with writeType
                    // null, that property set and withResponse false, the else branch reports
                    // writeCharacteristic's boolean at once.
                    c.writeType = writeType?: if (c.isWriteWithoutResponse()) {
                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    } else {
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    }
                    // On this path the callback gets true only when onCharacteristicWrite later
                    // reports GATT_SUCCESS.
                    if (withResponse || c.writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
                        // Keyed as onCharacteristicWrite looks it up, whatever the caller's spelling.
                        val characteristicId = c.uuid.toString()
                        var callbacks = pendingWriteCallbacks[characteristicId]
                        if (callbacks == null) {
                            callbacks = mutableListOf()
                            pendingWriteCallbacks[characteristicId] = callbacks
                        }
                        callbacks.add { code ->
                            callback.accept(code == BluetoothGatt.GATT_SUCCESS)
                        }
                        // the callback is registered before the write so onCharacteristicWrite can find it
                        if (!g.writeCharacteristic(c)) {
                            // A refused write gets no reply: its callback leaves the queue, answered false.
                            callbacks.removeAt(callbacks.lastIndex)
                            callback.accept(false)
                        }
                    } else {
                        // without response just base calling write characteristic result
                        val result = g.writeCharacteristic(c)
                        callback.accept(result)
                    }
                }
            }
        }
    }

    fun setNotificationEnabled(serviceId: String, characteristicId: String, enabled: Boolean, completer: () -> Unit) {
        return withGatt { g ->
            withService(g, serviceId) { s ->
                withCharacteristic(s, characteristicId) { c ->
                    var ret = g.setCharacteristicNotification(c, enabled)
                    // Only enabling writes the descriptor, so completer runs later from
                    // onDescriptorWrite, not here.
                    if (ret && enabled) {
                        // Client Characteristic Configuration Descriptor
                        descriptorWriteCallbacks["00002902-0000-1000-8000-00805f9b34fb"] = {
                            completer()
                        }
                        val desc = c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                            ?: throw BleErrorException("can't enable/disable characteristic notification")
                        // enable notification on server and client both
                        desc.value = if ((c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        } else {
                            // A characteristic that only indicates is subscribed to its indications.
                            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        }
                        // ret now says whether the descriptor write was queued, so a refused write
                        // falls through to the throw below.
                        ret = g.writeDescriptor(desc)
                    }
                    if (ret && !enabled) {
                        // Disabling writes no descriptor, so it is done at once.
                        completer()
                    }
                    // A refusal by setCharacteristicNotification or by the descriptor write
                    // surfaces as BleErrorException, and completer is not called.
                    if (!ret) {
                        throw BleErrorException("can't enable/disable characteristic notification")
                    }
                }
            }
        }
    }

    /**
     * The callback gets the negotiated MTU, or null when onMtuChanged reports failure; the
     * callback is stored before the request so the reply finds it.
     */
    fun requestMtu(mtu: Int, callback: (Int?) -> Unit) {
        withGatt { g ->
            mtuCallback = callback
            g.requestMtu(mtu)
        }
    }

    /**
     * The rssi value is forwarded whatever status onReadRemoteRssi reports.
     */
    fun readRssi(callback: (Int) -> Unit) {
        withGatt { g ->
            rssiCallback = callback
            g.readRemoteRssi()
        }
    }

    /**
     * The exception repeats the caller's own spelling of characteristicId.
     */
    private fun withCharacteristic(service: BluetoothGattService, characteristicId: String, block: (BluetoothGattCharacteristic) -> Unit) {
        val characteristic = service.getCharacteristic(UUID.fromString(characteristicId))
        if (characteristic == null) {
            throw CharacteristicNotFoundException(device.address, service.uuid.toString(), characteristicId)
        }
        block(characteristic)
    }

    /**
     * Runs block only when a handle exists and the connected flag is set, and treats a null result
     * like no connection, so blocks return non-null values such as Unit. Example: after
     * disconnect() every request throws DeviceNotConnectedException while the handle is still
     * open.
     */
    private fun <T : Any> withGatt(block: (gatt: BluetoothGatt) -> T?): T {
        val g = gatt
        var value: T? = null
        if (g != null && connected) {
            value = block(g)
        }
        return value ?: throw DeviceNotConnectedException(device.address)
    }

    /**
     * Throws ServiceNotFoundException when the UUID matches no service or when block returns null.
     */
    private fun <T : Any> withService(gatt: BluetoothGatt, serviceId: String, block: (BluetoothGattService) -> T?): T {
        val service = gatt.getService(UUID.fromString(serviceId))
        val value = if (service != null) block(service) else null
        return value ?: throw ServiceNotFoundException(device.address, serviceId)
    }

}
