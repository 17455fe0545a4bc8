package app.ble.bridge

import android.os.Handler
import android.os.Looper
import listener.ConnectionListener

/**
 * Bridges BLE connection state change callbacks to the event sink.
 */
class ConnectionNotifier : BufferedBridge(), ConnectionListener {

  private val handler = Handler(Looper.getMainLooper())

  override fun onConnectionStateChanged(deviceId: String, connected: Boolean) {
    // Hands off to the main thread before buffering, keeping callback order.
    handler.post {
      buffer.success(
        mapOf(
          "deviceId" to deviceId,
          "connected" to connected
        )
      )
    }
  }
}
