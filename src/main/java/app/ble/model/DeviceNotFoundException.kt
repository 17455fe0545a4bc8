/*
 * Carries code 10002 and names a device id that matched no device.
 */
package app.ble.model

class DeviceNotFoundException(deviceId: String) : GattException("10002", "No device found with id $deviceId")
