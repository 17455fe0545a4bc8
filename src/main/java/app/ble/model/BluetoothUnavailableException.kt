package app.ble.model

/**
 * Thrown when the device has no Bluetooth adapter, or it would not turn on.
 */
class BluetoothUnavailableException : GattException("10001", "Bluetooth adapter is unavailable.")
