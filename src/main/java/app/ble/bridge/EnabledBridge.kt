package app.ble.bridge

import android.os.Handler
import android.os.Looper
import app.ble.manager.BleManager

/**
 * Bridges BLE enabled-state changes to the event sink.
 */
class EnabledBridge(manager: BleManager) : BufferedBridge() {

  private val handler = Handler(Looper.getMainLooper())

  init {
    // Each enabled-state change is posted to the main thread, then buffered or sent.
    manager.observeEnabled { isEnabled ->
      handler.post {
        buffer.success(isEnabled)
      }
    }
  }
}
