/*
 * Turns each characteristic change callback into a map of ids and raw bytes, and hands it to the
 * inherited buffer on the main thread.
 */
package app.ble.bridge

import android.os.Handler
import android.os.Looper
import listener.CharacteristicListener

/**
 * Bridges BLE characteristic change callbacks to the event sink.
 */
class CharacteristicNotifier : BufferedBridge(), CharacteristicListener {

  private val handler = Handler(Looper.getMainLooper())

  override fun onCharacteristicChanged(
    deviceId: String,
    serviceId: String,
    characteristicId: String,
    value: ByteArray
  ) {
    // Posting moves the buffer call onto the main looper, whatever thread reports the change.
    handler.post {
      buffer.success(
        mapOf(
          "deviceId" to deviceId,
          "serviceUuid" to serviceId,
          "characteristicUuid" to characteristicId,
          "value" to value
        )
      )
    }
  }
}
