package app.ble.model

/**
 * Thrown when the Bluetooth adapter is turned off.
 */
class BluetoothDisabledException : GattException("10001", "Bluetooth adapter is turned off.")
