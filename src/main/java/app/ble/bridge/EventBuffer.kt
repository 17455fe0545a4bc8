package app.ble.bridge

import w2.d_2

/**
 * Buffers events when no listener is attached and flushes them when one becomes available.
 *
 * The stream is terminated by [c]; events, errors and completions arriving after it are dropped.
 */
class EventBuffer(private val capacity: Int) : d_2.b_2 {

  private val events = ArrayList<Any>()
  private var listener: d_2.b_2? = null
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
          is ErrorEvent -> listener?.b(event.code, event.message, event.value)
          is CompleteEvent -> listener?.c()
          else -> listener?.a(event)
        }
      }
      events.clear()
    }
  }

  override fun a(event: Any) {
    addEvent(event)
    flush()
  }

  override fun b(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
    addEvent(ErrorEvent(errorCode, errorMessage, errorDetails))
    flush()
  }

  /**
   * If no listener is attached, the completion is delivered on attach, after earlier queued
   * entries.
   */
  override fun c() {
    addEvent(CompleteEvent)
    flush()
    closed = true
  }

  fun setListener(listener: d_2.b_2?) {
    this.listener = listener
    flush()
  }
}
