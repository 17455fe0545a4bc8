/*
 * Hears a characteristic's new value, named by device, service and characteristic id.
 */
package listener

interface CharacteristicListener {
    fun onCharacteristicChanged(deviceId: String, serviceId: String, characteristicId: String, value: ByteArray)
}
