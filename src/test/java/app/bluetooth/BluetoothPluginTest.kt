/*
 * Exercises the Bluetooth plug-in over its method channel and four event channels under
 * Robolectric, with the shadow adapter, LE scanner and GATT playing the radio and the peripheral.
 * A call whose answer depends on the device goes through send, which does not wait, and the test
 * then fires the GATT callback the stack would. A call that is answered at once goes through call.
 * discover and connect build state in a fixed order: enable the adapter, start discovery, report
 * one scan result, connect, fire the connected callback, then discover services. Later steps rely
 * on each earlier one having run, and errors are checked by their answer codes.
 */
package app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import app.Events
import app.Reply
import app.TestHost
import app.runUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothPluginTest {
    /**
     * The application also receives the state broadcasts sent by adapterTurns.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Enabling and disabling this adapter changes what the plug-in finds; after disable the next
     * call answers 10001.
     */
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val host = TestHost()
    private val channel = "com.spled.bluetooth"
    /**
     * One fixed address, so getRemoteDevice returns the device the scan reported and the GATT the
     * plug-in opened for it.
     */
    private val address = "00:11:22:33:44:55"
    /**
     * Replies are compared with these lower-case strings, so the plug-in must report UUIDs in this
     * form.
     */
    private val serviceUuid = "0000180d-0000-1000-8000-00805f9b34fb"
    private val charUuid = "00002a37-0000-1000-8000-00805f9b34fb"
    private val otherUuid = "00002a38-0000-1000-8000-00805f9b34fb"
    private val bareUuid = "00002a39-0000-1000-8000-00805f9b34fb"
    /**
     * The descriptor the plug-in writes to turn notifications or indications on; a characteristic
     * without it is refused with 10008.
     */
    private val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    @Before
    fun attach() {
        BluetoothPlugin().onAttachedToEngine(host.binding)
    }

    /**
     * Waits through host.call, so it suits only calls that are answered without a callback from
     * the peripheral.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>) = host.call(channel, method, mapOf(*args))

    /** Delivers a call whose reply waits for the radio or the peripheral. */
    private fun send(method: String, args: Map<String, Any?>?) = Reply().also { host.messenger.invoke(channel, method, args, it) }

    /** The radio: the adapter reports [on] as its state. */
    private fun adapterTurns(on: Boolean) {
        // The intent carries only EXTRA_STATE; the never-true runUntil then idles the looper for
        // 100 ms so the broadcast is delivered before the caller looks at replies or events.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
        runUntil(100) { false }
    }

    /**
     * single() fails unless exactly one scan is registered, which also holds when discover runs a
     * second time in a test.
     */
    private fun scanCallback(): ScanCallback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()

    /** Adapter on, a scan that finds the peripheral at [address]. */
    private fun discover(scanResults: Events? = null, batch: Boolean = false) {
        // Enabled first, since calls made while the adapter is off answer 10001.
        adapter.enable()
        // Filters on the test service, with interval 0 and clearPreDiscoveredDevices set.
        assertNull(call("startBluetoothDevicesDiscovery", "services" to listOf(serviceUuid), "interval" to 0,
            "clearPreDiscoveredDevices" to true).code)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName("Heart")
        // No scan record, an RSSI of -50 and a timestamp of 0; the RSSI is later expected back as
        // the string "-50".
        val result = ScanResult(device, null, -50, 0L)
        // The same result is sent either as a batch or singly, so both paths must record the
        // device that connect later uses.
        if (batch) scanCallback().onBatchScanResults(mutableListOf(result)) else scanCallback().onScanResult(1, result)
        // Waits only when a listener is given, since scan results reach the event channel
        // asynchronously.
        scanResults?.let { assertTrue(runUntil(1000) { it.all.isNotEmpty() }) }
    }

    /** Discovered and connected; the peripheral offers one service with one notifying characteristic. */
    private fun connect(connection: Events? = null, batch: Boolean = false): Pair<BluetoothGatt, BluetoothGattCharacteristic> {
        discover(batch = batch)
        // Sent without waiting, because the reply only comes once the connected callback below has
        // fired.
        val reply = send("createBleConnection", mapOf("deviceId" to address))
        // The GATT the plug-in opened for this device; single() requires exactly one connection
        // attempt.
        val gatt = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.single()
        val service = BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val characteristic = BluetoothGattCharacteristic(UUID.fromString(charUuid),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
        characteristic.addDescriptor(BluetoothGattDescriptor(cccd, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(characteristic)
        // Makes the service visible to service discovery and lets notification be turned on for
        // this characteristic.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        // Fired by hand as the stack would; it completes createBleConnection and sends the
        // connected event.
        callback(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        assertTrue(runUntil(1000) { reply.done })
        assertNull(reply.code)
        connection?.let { assertTrue(runUntil(1000) { it.all.isNotEmpty() }) }
        // Services are discovered before use, as a Flutter app does; the peripheral answers.
        val services = send("getBleDeviceServices", mapOf("deviceId" to address))
        // The services reply waits for onServicesDiscovered and lists each service as its uuid and
        // isPrimary.
        callback(gatt).onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS)
        assertTrue(runUntil(1000) { services.done })
        assertEquals(listOf(mapOf("uuid" to serviceUuid, "isPrimary" to true)), services.value)
        return gatt to characteristic
    }

    /**
     * The callback the plug-in gave when it opened the GATT, used here to play the peripheral's
     * side.
     */
    private fun callback(gatt: BluetoothGatt): BluetoothGattCallback = shadowOf(gatt).gattCallback

    @Test
    fun openCloseAndStateOfTheAdapter() {
        // Subscribed before opening so both changes are heard; this stream carries plain booleans.
        val states = host.listen("$channel/adapter_state")
        // openBluetoothAdapter is only answered once the adapter reports on, hence send and then
        // the broadcast.
        val open = send("openBluetoothAdapter", null)
        adapterTurns(true)
        assertTrue(open.done)
        assertNull(open.code)
        assertEquals(mapOf("available" to true, "discovering" to false), call("getBluetoothAdapterState").value)
        // The close is answered at once, while the off state only arrives with the broadcast that
        // follows.
        assertNull(call("closeBluetoothAdapter").code)
        adapterTurns(false)
        assertEquals(listOf(true, false), states.all)
        assertEquals(mapOf("available" to false, "discovering" to false), call("getBluetoothAdapterState").value)
        // Once the adapter is reported off, listing devices answers 10001.
        assertEquals("10001", call("getBluetoothDevices").code)
    }

    @Test
    fun discoveryReportsDevicesUntilStopped() {
        val scanResults = host.listen("$channel/scan_result")
        discover(scanResults)
        // discovering is true between the start and the stop of discovery.
        assertEquals(true, (call("getBluetoothAdapterState").value as Map<*, *>)["discovering"])
        // Each scan event is a list of devices; the last one must hold only the device just found.
        val found = (scanResults.all.last() as List<*>).single() as Map<*, *>
        assertEquals(address, found["id"])
        assertEquals("Heart", found["name"])
        // The scan reports rssi as a string, while getBluetoothDeviceRssi answers it as an int.
        assertEquals("-50", found["rssi"])
        // getBluetoothDevices returns the same map that was sent on the scan channel.
        assertEquals(listOf(found), call("getBluetoothDevices").value)
        assertNull(call("stopBluetoothDevicesDiscovery").code)
        assertEquals(false, (call("getBluetoothAdapterState").value as Map<*, *>)["discovering"])
    }

    @Test
    fun connectAndCloseConnectionSendConnectionEvents() {
        val connection = host.listen("$channel/connection_state")
        val (gatt, _) = connect(connection)
        // The close is answered at once; the disconnected event is only sent when the callback
        // reports it, which makes two events in all.
        assertNull(call("closeBleConnection", "deviceId" to address).code)
        callback(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        assertTrue(runUntil(1000) { connection.all.size == 2 })
        assertEquals(listOf(mapOf("deviceId" to address, "connected" to true), mapOf("deviceId" to address, "connected" to false)), connection.all)
    }

    @Test
    fun deviceFoundInABatchNotifiesAndIsForgottenOnDisconnect() {
        val values = host.listen("$channel/characteristic_value")
        val (gatt, characteristic) = connect(batch = true)
        // The two-argument onCharacteristicChanged hands over the characteristic itself, so its
        // value is set first.
        characteristic.value = byteArrayOf(9)
        callback(gatt).onCharacteristicChanged(gatt, characteristic)
        assertTrue(runUntil(1000) { values.all.isNotEmpty() })
        // After the disconnected callback the device is forgotten: services answer 10002, the same
        // as for an address that was never scanned.
        callback(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals("10002", call("getBleDeviceServices", "deviceId" to address).code)
    }

    @Test
    fun servicesAndCharacteristicsAreListed() {
        connect()
        // Listed again from what the connection has discovered.
        assertEquals(listOf(mapOf("uuid" to serviceUuid, "isPrimary" to true)), call("getBleDeviceServices", "deviceId" to address).value)
        // The characteristics of the given service, each with its properties given as booleans.
        val characteristics = call("getBleDeviceCharacteristics", "deviceId" to address, "serviceUuid" to serviceUuid).value as List<*>
        val c = characteristics.single() as Map<*, *>
        assertEquals(charUuid, c["uuid"])
        assertEquals(true, c["supportNotify"])
        assertEquals(false, c["supportRead"])
    }

    @Test
    fun notificationsOnDeliverValuesAndOffIsAnswered() {
        val values = host.listen("$channel/characteristic_value")
        val (gatt, characteristic) = connect()
        // The enabling call waits until the descriptor write is confirmed, hence send followed by
        // onDescriptorWrite.
        val on = send("notifyBleCharacteristicValueChange", mapOf("deviceId" to address,
            "serviceUuid" to serviceUuid, "characteristicUuid" to charUuid, "enabled" to true))
        callback(gatt).onDescriptorWrite(gatt, characteristic.getDescriptor(cccd), BluetoothGatt.GATT_SUCCESS)
        assertTrue(runUntil(1000) { on.done })
        // Two bytes, expected back unchanged in the event together with the service UUID.
        characteristic.value = byteArrayOf(1, 72)
        callback(gatt).onCharacteristicChanged(gatt, characteristic)
        assertTrue(runUntil(1000) { values.all.isNotEmpty() })
        val event = values.all.single() as Map<*, *>
        assertEquals(serviceUuid, event["serviceUuid"])
        assertArrayEquals(byteArrayOf(1, 72), event["value"] as ByteArray)
        // Turning notifications off is answered without any descriptor-write callback being fired.
        val off = call("notifyBleCharacteristicValueChange", "deviceId" to address, "serviceUuid" to serviceUuid,
            "characteristicUuid" to charUuid, "enabled" to false)
        assertTrue(off.done)
        assertNull(off.code)
        // One that only indicates is subscribed to indications; one without a configuration descriptor is refused.
        val indicating = BluetoothGattCharacteristic(UUID.fromString(otherUuid), BluetoothGattCharacteristic.PROPERTY_INDICATE, 0)
        indicating.addDescriptor(BluetoothGattDescriptor(cccd, BluetoothGattDescriptor.PERMISSION_WRITE))
        val bare = BluetoothGattCharacteristic(UUID.fromString(bareUuid), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        // Both are added to the service already discovered and allowed to notify, so the only
        // difference between them is the descriptor.
        listOf(indicating, bare).forEach { gatt.getService(UUID.fromString(serviceUuid)).addCharacteristic(it); shadowOf(gatt).allowCharacteristicNotification(it) }
        assertNull(call("notifyBleCharacteristicValueChange", "deviceId" to address, "serviceUuid" to serviceUuid,
            "characteristicUuid" to otherUuid, "enabled" to true).code)
        // An indicate-only characteristic gets ENABLE_INDICATION_VALUE written to its descriptor,
        // and the call is answered without onDescriptorWrite being fired.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        // bare has no descriptor, so it is refused with 10008.
        assertEquals("10008", call("notifyBleCharacteristicValueChange", "deviceId" to address, "serviceUuid" to serviceUuid,
            "characteristicUuid" to bareUuid, "enabled" to true).code)
    }

    @Test
    fun writeWithAndWithoutResponse() {
        val (gatt, characteristic) = connect()
        // A write with no characteristicWriteType waits for onCharacteristicWrite, so its reply is
        // not done until that callback fires.
        val withResponse = send("writeBleCharacteristicValue", mapOf("deviceId" to address, "serviceUuid" to serviceUuid,
            "characteristicUuid" to charUuid, "value" to byteArrayOf(5)))
        assertTrue(!withResponse.done)
        callback(gatt).onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS)
        assertTrue(runUntil(1000) { withResponse.done })
        assertEquals(true, withResponse.value)
        val noResponse = call("writeBleCharacteristicValue", "deviceId" to address, "serviceUuid" to serviceUuid,
            "characteristicUuid" to charUuid, "value" to byteArrayOf(6), "characteristicWriteType" to 1)
        assertEquals(true, noResponse.value)
        assertArrayEquals(byteArrayOf(6), shadowOf(gatt).latestWrittenBytes)
        // The id in capitals is answered too; a write the stack refuses is answered false at once.
        val upper = send("writeBleCharacteristicValue", mapOf("deviceId" to address, "serviceUuid" to serviceUuid,
            "characteristicUuid" to charUuid.uppercase(), "value" to byteArrayOf(7)))
        callback(gatt).onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS)
        assertTrue(runUntil(1000) { upper.done })
        // From here the shadow makes writeCharacteristic return ERROR_GATT_WRITE_REQUEST_BUSY
        // instead of success.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
        assertEquals(false, call("writeBleCharacteristicValue", "deviceId" to address, "serviceUuid" to serviceUuid,
            "characteristicUuid" to charUuid, "value" to byteArrayOf(8)).value)
    }

    @Test
    fun mtuAndRssiAreAnsweredFromThePeripheral() {
        val (gatt, _) = connect()
        // The peripheral (Robolectric's GATT) accepts the requested MTU and reports its RSSI.
        assertEquals(mapOf("value" to 200), call("requestMtu", "deviceId" to address, "value" to 200).value)
        // The reply carries the value the shadow reports, as an int under rssi.
        shadowOf(gatt).setRssi(-61)
        val rssi = call("getBluetoothDeviceRssi", "deviceId" to address)
        assertEquals(mapOf("rssi" to -61), rssi.value)
    }

    @Test
    fun errorAnswers() {
        // Discovered but not connected, so each error below depends only on which argument is
        // missing or unknown.
        discover()
        // No deviceId answers 10013, an address never scanned answers 10002, and a scanned but
        // unconnected one answers 10006.
        assertEquals("10013", call("getBleDeviceServices").code)
        assertEquals("10002", call("getBleDeviceServices", "deviceId" to "AA:BB:CC:DD:EE:FF").code)
        assertEquals("10006", call("getBleDeviceServices", "deviceId" to address).code)
        assertEquals("notImplemented", call("pairDevice", "deviceId" to address).code)
        // connect runs discover again, restarting discovery with clearPreDiscoveredDevices.
        connect()
        val unknown = "0000ffff-0000-1000-8000-00805f9b34fb"
        // An unknown service answers 10004, and an unknown characteristic in a known service
        // answers 10005.
        assertEquals("10004", call("getBleDeviceCharacteristics", "deviceId" to address, "serviceUuid" to unknown).code)
        assertEquals("10005", call("notifyBleCharacteristicValueChange", "deviceId" to address, "serviceUuid" to serviceUuid,
            "characteristicUuid" to unknown, "enabled" to true).code)
        // Disabling the adapter without sending any broadcast is enough for the next call to
        // answer 10001.
        adapter.disable()
        assertEquals("10001", call("getBleDeviceServices", "deviceId" to address).code)
    }
}
