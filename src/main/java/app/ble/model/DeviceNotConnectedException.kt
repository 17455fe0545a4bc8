/*
 * Raised with code 10006 when a request needs a connected device link.
 */
package app.ble.model

class DeviceNotConnectedException(deviceId: String) : GattException("10006", "the device which id is $deviceId is unconnected.")
