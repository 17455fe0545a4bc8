package app.ble.bridge

import w2.d_2

/**
 * Base class for event bridges that need buffering when no listener is available.
 * Acts as a stream handler that attaches and detaches the buffer's listener.
 */
open class BufferedBridge(capacity: Int = 1) : d_2.d_3 {

  /**
   * Default capacity 1 keeps only the newest event sent while nobody listens.
   */
  protected val buffer = EventBuffer(capacity)

  /**
   * Detaching makes later events queue in the buffer instead.
   */
  override fun a(arguments: Any?) {
    buffer.setListener(null)
  }

  override fun d(arguments: Any?, listener: d_2.b_2?) {
    buffer.setListener(listener)
  }
}
