package app.bluetooth

import app.ble.manager.BleManager
import app.ble.model.BleException
import w2.j_2
import w2.k_2

internal class AdapterStateHandler(
    private val bleManager: BleManager
) : MethodHandlerBase(
    arrayOf("openBluetoothAdapter", "closeBluetoothAdapter", "getBluetoothAdapterState")
) {
    /**
     * Dispatches on call.a to one of the three names this class passes to the base class.
     */
    override fun a(call: j_2, result: k_2.d_2) {
        when (call.a) {
            "openBluetoothAdapter" -> openAdapter(result)
            "closeBluetoothAdapter" -> closeAdapter(result)
            "getBluetoothAdapterState" -> getAdapterState(result)
        }
    }

    private fun openAdapter(result: k_2.d_2) {
        bleManager.openAdapter { isSuccess ->
            when {
                isSuccess.isSuccess -> result.a(null)
                isSuccess.isFailure -> {
                    // A failure whose exception is not a BleException, including a null one, is
                    // reported as code 10008 with a fixed message.
                    val exception = isSuccess.exceptionOrNull()
                    if (exception is BleException) {
                        result.b(exception.code, exception.message, null)
                    } else {
                        result.b("10008", "Unknown error.", null)
                    }
                }
            }
        }
    }

    private fun closeAdapter(result: k_2.d_2) {
        // Only BleException is caught here; any other exception propagates out of this method.
        try {
            bleManager.closeAdapter()
            result.a(null)
        } catch (e: BleException) {
            result.b(e.code, e.message, null)
        }
    }

    private fun getAdapterState(result: k_2.d_2) {
        try {
            val state = bleManager.adapterState()
            // The key names available and discovering make up the reply's shape, so renaming them
            // changes what the receiver gets.
            result.a(
                mapOf(
                    "available" to state.isAvailable,
                    "discovering" to state.isDiscovering
                )
            )
        } catch (e: BleException) {
            result.b(e.code, e.message, null)
        }
    }
}
