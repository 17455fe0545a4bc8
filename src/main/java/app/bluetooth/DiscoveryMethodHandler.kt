package app.bluetooth

import app.ble.manager.BleManager
import app.ble.model.BleException
import w2.j_2
import w2.k_2

internal class DiscoveryMethodHandler(
    private val bleManager: BleManager
) : MethodHandlerBase(
    arrayOf("startBluetoothDevicesDiscovery", "stopBluetoothDevicesDiscovery", "getBluetoothDevices")
) {
    override fun a(call: j_2, result: k_2.d_2) {
        when (call.a) {
            "getBluetoothDevices" -> getBluetoothDevices(result)
            "startBluetoothDevicesDiscovery" -> startDiscovery(call, result)
            "stopBluetoothDevicesDiscovery" -> stopDiscovery(result)
        }
    }

    private fun startDiscovery(call: j_2, result: k_2.d_2) {
        // services may be null and is passed on as is.
        val services = call.a<List<String>>("services")
        val allowDuplicatesKey = call.a<Boolean>("allowDuplicatesKey") ?: false
        // interval arrives as Int and is widened to Long; an absent value means 0.
        val interval = call.a<Int>("interval")?.toLong() ?: 0L
        // clearPreDiscoveredDevices defaults to false.
        val pre = call.a<Boolean>("clearPreDiscoveredDevices") ?: false
        // The try only sees exceptions thrown synchronously by startDiscovery. Failures delivered
        // through the callback are handled in the when below.
        try {
            bleManager.startDiscovery(services, allowDuplicatesKey, interval, pre) {
                when{
                    it.isSuccess -> result.a(null)
                    it.isFailure -> {
                        val exception = it.exceptionOrNull()
                        val code: String
                        val message: String?

                        if (exception is BleException) {
                            code = exception.code
                            message = exception.message
                        } else {
                            // Failures that are not BleException get code 10008 but keep their own
                            // message when they have one. For example, an exception with message
                            // "x" is reported as 10008 with "x".
                            code = "10008"
                            message = exception?.message ?: "Unknown error."
                        }
                        result.b(code, message, null)
                    }
                }
            }
        } catch (e: BleException) {
            result.b(e.code, e.message, null)
        }
    }

    private fun stopDiscovery(result: k_2.d_2) {
        try {
            bleManager.stopDiscovery()
            result.a(null)
        } catch (e: BleException) {
            result.b(e.code, e.message, null)
        }
    }

    private fun getBluetoothDevices(result: k_2.d_2) {
        try {
            result.a(
                bleManager.getDevices().map {
                    // Each device is converted by its own toMap before the list is returned.
                    it.toMap()
                }
            )
        } catch (e: BleException) {
            result.b(e.code, e.message, null)
        }
    }
}
