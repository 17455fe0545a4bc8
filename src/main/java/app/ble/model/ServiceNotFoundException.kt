/*
 * Raised with code 10004 when the device's GATT lacks the requested service.
 */
package app.ble.model

class ServiceNotFoundException(deviceId: String, serviceId: String) : GattException(
    "10004", "No service found with id $serviceId on the device which id is $deviceId")
