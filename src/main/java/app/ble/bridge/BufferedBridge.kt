package app.ble.bridge

import io.flutter.plugin.common.EventChannel

/**
 * Base class for event bridges that need buffering when no listener is available.
 * Acts as a stream handler that attaches and detaches the buffer's listener.
 */
open class BufferedBridge(capacity: Int = 1) : EventChannel.StreamHandler {

  /**
   * Default capacity 1 keeps only the newest event sent while nobody listens.
   */
  protected val buffer = EventBuffer(capacity)

  /**
   * Detaching makes later events queue in the buffer instead.
   */
  override fun onCancel(arguments: Any?) {
    buffer.setListener(null)
  }

  override fun onListen(arguments: Any?, listener: EventChannel.EventSink?) {
    buffer.setListener(listener)
  }
}
