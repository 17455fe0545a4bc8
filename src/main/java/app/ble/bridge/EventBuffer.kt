package app.ble.bridge

import io.flutter.plugin.common.EventChannel

/**
 * Buffers events when no listener is attached and flushes them when one becomes available.
 *
 * The stream is terminated by [endOfStream]; events, errors and completions arriving after it are dropped.
 */
class EventBuffer(private val capacity: Int) : EventChannel.EventSink {

  private val events = ArrayList<Any>()
  private var listener: EventChannel.EventSink? = null
  private var closed = false

  private fun <T : Any> addEvent(event: T) {
    synchronized(this) {
      if (closed) return
      // When full, the oldest entry is dropped: capacity 2 with A, B, C unheard keeps B, C.
      if (events.size >= capacity) {
        events.removeAt(0)
      }
      events.add(event)
    }
  }

  private fun flush() {
    synchronized(this) {
      // With no listener, entries stay queued until setListener supplies one.
      if (listener == null) return
      for (event in events) {
        when (event) {
          is ErrorEvent -> listener?.error(event.code, event.message, event.value)
          is CompleteEvent -> listener?.endOfStream()
          else -> listener?.success(event)
        }
      }
      events.clear()
    }
  }

  override fun success(event: Any) {
    addEvent(event)
    flush()
  }

  override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
    addEvent(ErrorEvent(errorCode, errorMessage, errorDetails))
    flush()
  }

  /**
   * If no listener is attached, the completion is delivered on attach, after earlier queued
   * entries.
   */
  override fun endOfStream() {
    addEvent(CompleteEvent)
    flush()
    closed = true
  }

  fun setListener(listener: EventChannel.EventSink?) {
    this.listener = listener
    flush()
  }
}
