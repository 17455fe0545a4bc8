/*
 * Base for these BLE errors, carrying a string code beside the message; it is unchecked, so
 * callers need not declare it.
 */
package app.ble.model

open class GattException (private val code: String, message: String) : RuntimeException(message) {
    fun getCode(): String {
        return code
    }
}
