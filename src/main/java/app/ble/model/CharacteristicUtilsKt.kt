/*
 * Tests whether a characteristic's property bits include write-without-response; GattConnection
 * uses this to pick a default write type.
 */
package app.ble.model

import android.bluetooth.BluetoothGattCharacteristic

fun BluetoothGattCharacteristic.isWriteWithoutResponse(): Boolean {
    return (properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
}
