/*
 * Converts GATT characteristics and services into string-keyed maps. A characteristic becomes its
 * UUID string plus one boolean for each of the write, write-without-response, read, notify and
 * indicate property bits. A service becomes its UUID string plus whether it is primary.
 */
package app.ble.model

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

/**
 * Each flag tests one bit of the properties mask; e.g. properties 0x12 (READ 0x02 | NOTIFY 0x10)
 * makes supportRead and supportNotify true and the rest false.
 */
fun BluetoothGattCharacteristic.toMap (): HashMap<String, out Any> {
    return hashMapOf(
        "uuid" to uuid.toString(),
        "supportWrite" to ((properties and BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE),
        "supportWriteNoResponse" to ((properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
        "supportRead" to ((properties and BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ),
        "supportNotify" to ((properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY),
        "supportIndicate" to ((properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE),
    )
}

fun BluetoothGattService.toMap (): HashMap<String, out Any> {
    return hashMapOf(
        "uuid" to uuid.toString(),
        "isPrimary" to (type == BluetoothGattService.SERVICE_TYPE_PRIMARY),
    )
}
