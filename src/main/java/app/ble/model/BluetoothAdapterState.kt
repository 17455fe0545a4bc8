/*
 * The adapter's state: whether it is available and whether it is discovering.
 */
package app.ble.model

data class BluetoothAdapterState(val isAvailable: Boolean, val isDiscovering: Boolean)
