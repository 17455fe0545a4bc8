/*
 * Routes eight per-device channel calls to the device object that BleManager resolves from the
 * required deviceId argument. Arguments are read and checked before each operation starts, and a
 * missing required one throws BleException "10013". A single catch turns any BleException raised
 * synchronously during dispatch into result.error. Connect, MTU, service discovery, notification
 * and RSSI calls reply from callbacks posted to the main looper through mainHandler. Disconnect
 * and characteristic listing reply at once, and the write callback replies without that posting.
 */
package app.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.ble.manager.BleManager
import app.ble.model.BleException
import app.ble.model.toMap
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class DeviceMethodHandler(
    context: Context,
    private val bleManager: BleManager
) : MethodHandlerBase(
    arrayOf(
        "createBleConnection",
        "closeBleConnection",
        "requestMtu",
        "getBleDeviceServices",
        "getBleDeviceCharacteristics",
        "notifyBleCharacteristicValueChange",
        "getBluetoothDeviceRssi",
        "writeBleCharacteristicValue"
    )
) {

    /**
     * Callback replies are posted through this handler so that the MethodChannel.Result is
     * answered on the platform main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only the application context is kept, so this handler does not hold on to an Activity passed
     * in as context.
     */
    private val appContext = context.applicationContext

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            // deviceId is checked before the method switch, so every method fails with 10013 when
            // it is absent, even one that needs no other argument.
            val deviceId = call.argument<String>("deviceId") ?: throw BleException("10013", "deviceId can't be null.")
            when (call.method) {
                "createBleConnection" -> connectDevice(deviceId, result)
                "closeBleConnection" -> disconnectDevice(deviceId, result)
                "getBleDeviceServices" -> getDeviceServices(deviceId, result)
                "requestMtu" -> {
                    // Reading the value as Number accepts both Integer and Long from the channel
                    // codec, and toInt() then narrows it.
                    val mtu = call.argument<Number>("value")?.toInt() ?: throw BleException("10013", "value can't be null.")
                    requestMtu(deviceId, mtu, result)
                }

                "getBleDeviceCharacteristics" -> {
                    val serviceUuid =
                        call.argument<String>("serviceUuid") ?: throw BleException("10013", "serviceUuid can't be null.")
                    getDeviceCharacteristics(deviceId, serviceUuid, result)
                }

                "notifyBleCharacteristicValueChange" -> {
                    val serviceUuid =
                        call.argument<String>("serviceUuid") ?: throw BleException("10013", "serviceUuid can't be null.")
                    val characteristicUuid = call.argument<String>("characteristicUuid")
                        ?: throw BleException("10013", "characteristicUuid can't be null.")
                    // A missing enabled flag is read as false.
                    val enabled = call.argument<Boolean>("enabled") ?: false
                    notifyCharacteristicChange(deviceId, serviceUuid, characteristicUuid, enabled, result)
                }

                "writeBleCharacteristicValue" -> {
                    val serviceUuid =
                        call.argument<String>("serviceUuid") ?: throw BleException("10013", "serviceUuid can't be null.")
                    val characteristicUuid = call.argument<String>("characteristicUuid")
                        ?: throw BleException("10013", "characteristicUuid can't be null.")
                    val value = call.argument<ByteArray>("value") ?: throw BleException(
                        "10013",
                        "value can't be null."
                    )
                    // A value of 1 selects WRITE_TYPE_NO_RESPONSE and any other integer, for
                    // example 2, selects WRITE_TYPE_DEFAULT. An absent argument stays null and is
                    // passed on as null.
                    val writeType = call.argument<Int>("characteristicWriteType")?.let {
                        if (it == 1) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    }
                    // Defaults to false and is forwarded as the forceNorsp parameter.
                    val forceNorsp = call.argument<Boolean>("forceWaitResponse") ?: false
                    writeCharacteristic(deviceId, serviceUuid, characteristicUuid, value, writeType, forceNorsp, result)
                }

                "getBluetoothDeviceRssi" -> getDeviceRssi(deviceId, result)
            }
        } catch (e: BleException) {
            result.error(e.getCode(), e.message, null)
        }
    }

    private fun requestMtu(deviceId: String, mtu: Int, result: MethodChannel.Result) {

        // The lambda parameter shadows the requested mtu, so the reply carries whatever value the
        // callback delivers, which need not equal the value asked for.
        bleManager.findDevice(deviceId).requestMtu(mtu) { mtu ->
            mainHandler.post {
                result.success(mapOf("value" to mtu))
            }
        }
    }

    private fun connectDevice(deviceId: String, result: MethodChannel.Result) {
        // Only code 0 counts as success. Any other code becomes error 10003 with the code in the
        // message, for example "connect device failed: 5".
        bleManager.connect(appContext, deviceId) { code ->
            if (code == 0) {
                mainHandler.post {
                    result.success(null)
                }
            } else {
                mainHandler.post {
                    result.error("10003", "connect device failed: $code", null)
                }
            }
        }
    }

    private fun disconnectDevice(deviceId: String, result: MethodChannel.Result) {
        // Success is sent as soon as disconnect returns, without waiting for any callback.
        bleManager.disconnect(deviceId)
        result.success(null)
    }

    private fun getDeviceServices(deviceId: String, result: MethodChannel.Result) {
        val device = bleManager.findDevice(deviceId)
        device.discoverServices { services ->
            mainHandler.post {
                // Each service is converted with toMap, so the reply is a list of maps.
                result.success(services.map { it.toMap() })
            }
        }
    }

    private fun getDeviceCharacteristics(deviceId: String, serviceUuid: String, result: MethodChannel.Result) {
        val device = bleManager.findDevice(deviceId)
        val characteristics = device.getCharacteristics(serviceUuid)
        // The characteristics are read directly from the device object, with no callback and no
        // main-looper posting.
        result.success(characteristics.map { it.toMap() })
    }

    private fun notifyCharacteristicChange(
        deviceId: String,
        serviceUuid: String,
        characteristicUuid: String,
        enabled: Boolean,
        result: MethodChannel.Result
    ) {
        val device = bleManager.findDevice(deviceId)
        // Nothing the callback might report is used, and the reply is always null.
        device.setNotificationEnabled(serviceUuid, characteristicUuid, enabled) {
            mainHandler.post {
                result.success(null)
            }
        }
    }

    private fun writeCharacteristic(
        deviceId: String,
        serviceUuid: String,
        characteristicUuid: String,
        value: ByteArray,
        writeType: Int?,
        forceNorsp: Boolean,
        result: MethodChannel.Result
    ) {
        bleManager.findDevice(deviceId).writeCharacteristic(
            serviceUuid,
            characteristicUuid,
            value,
            writeType,
            forceNorsp
        ) {
            // This reply is not posted through mainHandler, so it runs on whichever thread invokes
            // the callback.
            result.success(it)
        }

    }

    private fun getDeviceRssi(deviceId: String, result: MethodChannel.Result) {
        bleManager.findDevice(deviceId).readRssi { rssi ->
            mainHandler.post {
                // The reply has the shape {rssi: value}.
                result.success(mapOf("rssi" to rssi))
            }
        }
    }
}
