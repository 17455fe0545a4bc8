/*
 * Handles the three scan channel calls by passing them to BleManager and turning the outcome into
 * channel replies. startDiscovery reads optional arguments with defaults and reports its outcome
 * through a Result callback. A BleException thrown synchronously by the start call is caught
 * separately. Stopping a scan and listing devices are synchronous and turn a BleException into
 * result.error.
 */
package app.bluetooth

import app.ble.manager.BleManager
import app.ble.model.BleException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class DiscoveryMethodHandler(
    private val bleManager: BleManager
) : MethodHandlerBase(
    arrayOf("startBluetoothDevicesDiscovery", "stopBluetoothDevicesDiscovery", "getBluetoothDevices")
) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getBluetoothDevices" -> getBluetoothDevices(result)
            "startBluetoothDevicesDiscovery" -> startDiscovery(call, result)
            "stopBluetoothDevicesDiscovery" -> stopDiscovery(result)
        }
    }

    private fun startDiscovery(call: MethodCall, result: MethodChannel.Result) {
        // Stays null when the caller sends no list, and is passed on unchanged.
        val services = call.argument<List<String>>("services")
        val allowDuplicatesKey = call.argument<Boolean>("allowDuplicatesKey") ?: false
        // The Int is widened to Long, and an absent interval becomes 0L.
        val interval = call.argument<Int>("interval")?.toLong() ?: 0L
        val pre = call.argument<Boolean>("clearPreDiscoveredDevices") ?: false
        try {
            bleManager.startDiscovery(services, allowDuplicatesKey, interval, pre) {
                when{
                    it.isSuccess -> result.success(null)
                    it.isFailure -> {
                        val exception = it.exceptionOrNull()
                        val code: String
                        val message: String?

                        if (exception is BleException) {
                            code = exception.getCode()
                            message = exception.message
                        } else {
                            code = "10008"
                            // Unlike the adapter-open path, this keeps the exception's own message
                            // when there is one and falls back to "Unknown error." only when it is
                            // null.
                            message = exception?.message ?: "Unknown error."
                        }
                        result.error(code, message, null)
                    }
                }
            }
        } catch (e: BleException) {
            // This catches only what startDiscovery throws before returning. Failures that arrive
            // later come through the callback's Result.
            result.error(e.getCode(), e.message, null)
        }
    }

    private fun stopDiscovery(result: MethodChannel.Result) {
        try {
            bleManager.stopDiscovery()
            result.success(null)
        } catch (e: BleException) {
            result.error(e.getCode(), e.message, null)
        }
    }

    private fun getBluetoothDevices(result: MethodChannel.Result) {
        try {
            result.success(
                bleManager.getDevices().map {
                    it.toMap()
                }
            )
        } catch (e: BleException) {
            result.error(e.getCode(), e.message, null)
        }
    }
}
