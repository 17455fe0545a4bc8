/*
 * Registers a scan listener with BleManager at construction and forwards each updated device list,
 * as maps, or each scan error through the inherited buffer on the main thread.
 */
package app.ble.bridge

import android.os.Handler
import android.os.Looper
import listener.ScanListener
import app.ble.manager.BleManager
import app.ble.model.ExtendedBleDevice
import app.ble.model.GattException

/**
 * Bridges BleManager scan listener results to the event sink.
 */
class ScanResultBridge(bleManager: BleManager) : BufferedBridge() {

  private val handler = Handler(Looper.getMainLooper())

  init {
    bleManager.addScanListener(object : ScanListener {
      override fun onScanResultsUpdated(devices: List<ExtendedBleDevice>) {
        handler.post {
          buffer.success(devices.map { it.toMap() })
        }
      }

      override fun onScanError(e: GattException) {
        handler.post {
          buffer.error(e.getCode(), e.message, null)
        }
      }

      // A stopped scan emits nothing, so the stream never ends here.
      override fun onScanStopped() {}
    })
  }
}
