package app.bluetooth

import w2.j_2
import w2.k_2

internal abstract class MethodHandlerBase(
    private val supportedMethodNames: Array<String>
) : k_2.c_2 {

    /**
     * Exact, case-sensitive comparison of call.a against the names given at construction.
     */
    fun isSupported(call: j_2): Boolean {
        return supportedMethodNames.any { it == call.a }
    }
}
