/*
 * Hears a scan's updated device list, its errors, and when it stops.
 */
package listener

import app.ble.model.ExtendedBleDevice
import app.ble.model.GattException

interface ScanListener {
    fun onScanResultsUpdated(devices: List<ExtendedBleDevice>)

    fun onScanError(e: GattException)

    fun onScanStopped()
}
