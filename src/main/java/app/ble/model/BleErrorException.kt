/*
 * Signals a BLE failure as a GattException with the fixed code "10008".
 */
package app.ble.model

class BleErrorException(message: String) : GattException(
    code = "10008",
    message = message
)
