/*
 * Pairs a GattConnection with the latest advertised name, RSSI, service data and manufacturer
 * data. updateFromScan overwrites name, RSSI and service data from each new ScanResult and reports
 * whether any of them changed. toMap flattens the current state into a string-keyed map.
 * Manufacturer data is set only by the constructor.
 */
package app.ble.model

import android.os.ParcelUuid
import android.bluetooth.le.ScanResult
import android.util.SparseArray

class ExtendedBleDevice(
    val bleDeviceDelegate: GattConnection,
    private var name: String,
    var lastUpdatedTime: Long,
    private var rssi: Int,
    private var serviceData: Map<ParcelUuid, ByteArray>?,
    private var manufacturerData: SparseArray<ByteArray>?, // merging all the bytearrays must be done when converting to map
) {

    /**
     * The id comes from the delegate device's address, rssi is sent as a string, and service data
     * keys become UUID strings.
     */
    fun toMap (): HashMap<String, Any?> {
        return hashMapOf(
            "id" to bleDeviceDelegate.getDevice().address,
            "name" to name,
            "rssi" to rssi.toString(),
            "serviceData" to serviceData?.mapKeys {e -> e.key.toString()},
            "manufacturerData" to manufacturerData?.let { mData ->
                var data = byteArrayOf()
                // Entries are appended in SparseArray index order as low id byte, high id byte,
                // then payload; e.g. id 0x004C with payload [0x02] yields [0x4C, 0x00, 0x02].
                for (i in 0 until mData.size()) {
                    val manufacturerData = mData.keyAt(i)
                    // manufacturer id as two little-endian bytes, followed by its payload
                    val arr = byteArrayOf(
                        ((manufacturerData and 0x00FF).toUByte().toByte()),
                        ((manufacturerData shr 8).toUByte().toByte()),
                    )
                    data = data + arr
                    data = data + mData.valueAt(i)
                }
                data
            },
        )
    }

    /**
     * lastUpdatedTime is refreshed on every call; true is returned only when the name, RSSI or
     * service data differ.
     */
    fun updateFromScan (result: ScanResult): Boolean {
        var viewChanged = false
        // update the last update time
        lastUpdatedTime = System.currentTimeMillis()

        // modify name
        val resultDevName = result.scanRecord?.deviceName ?: result.device.name ?: "Unnamed"
        if (resultDevName != name){
            viewChanged = true
            name = resultDevName
        }

        // modify RSSI
        if (result.rssi != rssi) {
            viewChanged = true
            rssi = result.rssi
        }

        // modify serviceData
        result.scanRecord?.serviceData.let { data ->
            if (data != serviceData) {
                viewChanged = true
                serviceData = data
            }
        }

        return viewChanged
    }


    /**
     * The timestamp is compared too, so one device seen at two different times is not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ExtendedBleDevice) return false

        if (bleDeviceDelegate != other.bleDeviceDelegate) return false
        if (name != other.name) return false
        if (lastUpdatedTime != other.lastUpdatedTime) return false
        if (rssi != other.rssi) return false
        if (serviceData != other.serviceData) return false
        if (manufacturerData != other.manufacturerData) return false

        return true
    }

    override fun hashCode(): Int {
        var result = bleDeviceDelegate.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + lastUpdatedTime.hashCode()
        result = 31 * result + rssi
        result = 31 * result + (serviceData?.hashCode() ?: 0)

        result = 31 * result + (manufacturerData?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ExtendedBLEDevice(" +
                "bleDeviceDelegate=$bleDeviceDelegate, " +
                "name=$name, " +
                "lastUpdatedTime=$lastUpdatedTime, " +
                "rssi=$rssi, " +
                "serviceData=$serviceData, " +
                "manufacturerData=$manufacturerData" +
                ")"
    }
}
