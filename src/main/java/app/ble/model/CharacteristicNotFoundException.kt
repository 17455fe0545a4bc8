/*
 * Signals that a service lacks the requested characteristic, with code 10005 and the device,
 * service and characteristic ids.
 */
package app.ble.model

class CharacteristicNotFoundException(deviceId: String, serviceId: String, characteristicId: String) : GattException(
    "10005", "No characteristic found with id $characteristicId on service which id is $serviceId and device which id is $deviceId")
