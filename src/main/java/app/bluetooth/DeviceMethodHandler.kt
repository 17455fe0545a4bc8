package app.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.ble.manager.BleManager
import app.ble.model.BleException
import app.ble.model.characteristicToMap
import app.ble.model.serviceToMap
import w2.j_2
import w2.k_2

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
        "writeBleCharacteristicValue"
    )
) {

    /**
     * Callbacks from the device layer are reposted here, so their result calls run on the main
     * looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val appContext = context.applicationContext

    override fun a(call: j_2, result: k_2.d_2) {
        try {
            // Every branch needs deviceId, so it is checked before dispatch. A call without it
            // gets code 10013 even if its other arguments are valid.
            val deviceId = call.a<String>("deviceId") ?: throw BleException("10013", "deviceId can't be null.")
            when (call.a) {
                "createBleConnection" -> connectDevice(deviceId, result)
                "closeBleConnection" -> disconnectDevice(deviceId, result)
                "getBleDeviceServices" -> getDeviceServices(deviceId, result)
                "requestMtu" -> {
                    // The value is read as Number and converted, so any boxed numeric type is
                    // accepted. A fractional value is truncated, e.g. 185.7 becomes 185.
                    val mtu = call.a<Number>("value")?.toInt() ?: throw BleException("10013", "value can't be null.")
                    requestMtu(deviceId, mtu, result)
                }

                "getBleDeviceCharacteristics" -> {
                    val serviceUuid =
                        call.a<String>("serviceUuid") ?: throw BleException("10013", "serviceUuid can't be null.")
                    getDeviceCharacteristics(deviceId, serviceUuid, result)
                }

                "notifyBleCharacteristicValueChange" -> {
                    val serviceUuid =
                        call.a<String>("serviceUuid") ?: throw BleException("10013", "serviceUuid can't be null.")
                    val characteristicUuid = call.a<String>("characteristicUuid")
                        ?: throw BleException("10013", "characteristicUuid can't be null.")
                    // A missing enabled flag is treated as false.
                    val enabled = call.a<Boolean>("enabled") ?: false
                    notifyCharacteristicChange(deviceId, serviceUuid, characteristicUuid, enabled, result)
                }

                "writeBleCharacteristicValue" -> {
                    val serviceUuid =
                        call.a<String>("serviceUuid") ?: throw BleException("10013", "serviceUuid can't be null.")
                    val characteristicUuid = call.a<String>("characteristicUuid")
                        ?: throw BleException("10013", "characteristicUuid can't be null.")
                    val value = call.a<ByteArray>("value") ?: throw BleException(
                        "10013",
                        "value can't be null."
                    )
                    // Only 1 selects WRITE_TYPE_NO_RESPONSE, and any other number gives
                    // WRITE_TYPE_DEFAULT. An absent key passes null on to writeCharacteristic.
                    val writeType = call.a<Int>("characteristicWriteType")?.let {
                        if (it == 1) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    }
                    // forceWaitResponse defaults to false when absent.
                    val forceNorsp = call.a<Boolean>("forceWaitResponse") ?: false
                    writeCharacteristic(deviceId, serviceUuid, characteristicUuid, value, writeType, forceNorsp, result)
                }

                "getBluetoothDeviceRssi" -> getDeviceRssi(deviceId, result)
            }
        } catch (e: BleException) {
            // Only BleException thrown synchronously inside the try is converted here. Exceptions
            // raised later inside callbacks fall outside it.
            result.b(e.code, e.message, null)
        }
    }

    private fun requestMtu(deviceId: String, mtu: Int, result: k_2.d_2) {

        // The callback's mtu shadows the parameter, so the reply carries the value the callback
        // delivers, not the requested one.
        bleManager.findDevice(deviceId).requestMtu(mtu) { mtu ->
            mainHandler.post {
                result.a(mapOf("value" to mtu))
            }
        }
    }

    private fun connectDevice(deviceId: String, result: k_2.d_2) {
        // Any nonzero code counts as a failure. It is reported as 10003 with the code in the
        // message, e.g. "connect device failed: 5".
        bleManager.connect(appContext, deviceId) { code ->
            if (code == 0) {
                mainHandler.post {
                    result.a(null)
                }
            } else {
                mainHandler.post {
                    result.b("10003", "connect device failed: $code", null)
                }
            }
        }
    }

    private fun disconnectDevice(deviceId: String, result: k_2.d_2) {
        // Replies as soon as disconnect returns, without waiting for any callback.
        bleManager.disconnect(deviceId)
        result.a(null)
    }

    private fun getDeviceServices(deviceId: String, result: k_2.d_2) {
        val device = bleManager.findDevice(deviceId)
        device.getServices { services ->
            mainHandler.post {
                // Each service is converted by serviceToMap before the reply is sent.
                result.a(services.map { serviceToMap(it) })
            }
        }
    }

    private fun getDeviceCharacteristics(deviceId: String, serviceUuid: String, result: k_2.d_2) {
        val device = bleManager.findDevice(deviceId)
        // Answered synchronously on the calling thread, so no repost through mainHandler is
        // needed.
        val characteristics = device.getCharacteristics(serviceUuid)
        result.a(characteristics.map { characteristicToMap(it) })
    }

    private fun notifyCharacteristicChange(
        deviceId: String,
        serviceUuid: String,
        characteristicUuid: String,
        enabled: Boolean,
        result: k_2.d_2
    ) {
        val device = bleManager.findDevice(deviceId)
        // The reply is sent only after enableNotify's callback runs, whatever that callback
        // receives.
        device.enableNotify(serviceUuid, characteristicUuid, enabled) {
            mainHandler.post {
                result.a(null)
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
        result: k_2.d_2
    ) {
        bleManager.findDevice(deviceId).writeCharacteristic(
            serviceUuid,
            characteristicUuid,
            value,
            writeType,
            forceNorsp
        ) {
            // The callback's argument is forwarded unchanged as the reply.
            result.a(it)
        }

    }

    private fun getDeviceRssi(deviceId: String, result: k_2.d_2) {
        bleManager.findDevice(deviceId).readRssi { rssi ->
            mainHandler.post {
                result.a(mapOf("rssi" to rssi))
            }
        }
    }
}
