/*
 * Answers three Flutter channel calls that open, close and query the Bluetooth adapter by handing
 * each to BleManager and turning the outcome into a channel reply. Opening works through a
 * callback that gets a Kotlin Result, and a failure becomes the BleException's code or the generic
 * "10008". Closing and the state query are synchronous, and any BleException they throw becomes
 * result.error with that exception's code and message.
 */
package app.bluetooth

import app.ble.manager.BleManager
import app.ble.model.BleException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class AdapterStateHandler(
    private val bleManager: BleManager
) : MethodHandlerBase(
    arrayOf("openBluetoothAdapter", "closeBluetoothAdapter", "getBluetoothAdapterState")
) {
    /**
     * Dispatches on call.method to one of the three names this class passes to the base class.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "openBluetoothAdapter" -> openAdapter(result)
            "closeBluetoothAdapter" -> closeAdapter(result)
            "getBluetoothAdapterState" -> getAdapterState(result)
        }
    }

    private fun openAdapter(result: MethodChannel.Result) {
        // The success value of the Result is discarded and the channel gets null.
        bleManager.openAdapter { isSuccess ->
            when {
                isSuccess.isSuccess -> result.success(null)
                isSuccess.isFailure -> {
                    val exception = isSuccess.exceptionOrNull()
                    if (exception is BleException) {
                        result.error(exception.getCode(), exception.message, null)
                    } else {
                        // Any other failure, including one whose exception is null, gets code
                        // 10008 and a fixed message, so the exception's own text is not passed on.
                        result.error("10008", "Unknown error.", null)
                    }
                }
            }
        }
    }

    private fun closeAdapter(result: MethodChannel.Result) {
        try {
            bleManager.closeAdapter()
            result.success(null)
        } catch (e: BleException) {
            result.error(e.getCode(), e.message, null)
        }
    }

    private fun getAdapterState(result: MethodChannel.Result) {
        try {
            val state = bleManager.adapterState()
            // The reply is a two-key map of booleans, for example {available: true, discovering:
            // false}.
            result.success(
                mapOf(
                    "available" to state.isAvailable,
                    "discovering" to state.isDiscovering
                )
            )
        } catch (e: BleException) {
            result.error(e.getCode(), e.message, null)
        }
    }
}
