package app.ble.bridge

import android.os.Handler
import android.os.Looper
import app.ble.manager.BleManager

/**
 * Bridges BLE enabled state change events to the event sink.
 */
class EnabledStateBridge(bleManager: BleManager) : BufferedBridge() {

  private val handler = Handler(Looper.getMainLooper())

  init {
    // Each change is posted to the main thread, then buffered or delivered.
    bleManager.observeEnabled { enabled ->
      handler.post { buffer.success(enabled) }
    }
  }
}
