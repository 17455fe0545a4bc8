package app.ble.model

/**
 * The method handlers' name for a GATT error with its code.
 */
typealias BleException = GattException
