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
      override fun onDevices(devices: List<ExtendedBleDevice>) {
        handler.post {
          buffer.a(devices.map { it.toMap() })
        }
      }

      // Scan errors become error events with the exception's code and message and no details.
      override fun onError(e: GattException) {
        handler.post {
          buffer.b(e.code, e.message, null)
        }
      }

      // Completion is not forwarded, so this bridge never closes its buffer.
      override fun onComplete() {}
    })
  }
}
