package app.bluetooth

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal abstract class MethodHandlerBase(
    private val supportedMethodNames: Array<String>
) : MethodChannel.MethodCallHandler {

    /**
     * Exact, case-sensitive comparison of call.method against the names given at construction.
     */
    fun isSupported(call: MethodCall): Boolean {
        return supportedMethodNames.any { it == call.method }
    }
}
