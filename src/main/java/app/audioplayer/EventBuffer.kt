package app.audioplayer

import io.flutter.plugin.common.EventChannel

/**
 * A queue of buffered events
 *
 * The buffer will ensure ordering of events: all previous pending events
 * are flushed to the [sink] once it is set. Previously flushed
 * events are not flushed again.
 */
class EventBuffer() : EventChannel.EventSink {
    private var sink: EventChannel.EventSink? = null
    private val pending = ArrayList<Any>()
    private var closed = false

    /**
     * Once closed, new events are dropped.
     */
    private fun enqueue(o: Any) {
        if (closed) return

        pending.add(o)
    }

    /**
     * Without a sink, events wait here; after delivery the list is cleared so none is sent twice.
     */
    private fun flush() {
        if (sink == null) return

        for (o in pending) {
            when (o) {
                is CloseEvent -> sink?.endOfStream()
                is MessageEvent -> sink?.error(o.name, o.extra, o.data)
                else -> sink?.success(o)
            }
        }
        pending.clear()
    }

    override fun success(event: Any) {
        enqueue(event)
        flush()
    }

    override fun error(name: String?, extra: String?, data: Any?) {
        enqueue(MessageEvent(name, extra, data))
        flush()
    }

    override fun endOfStream() {
        enqueue(CloseEvent)
        flush()
        // Set after queueing so the close event itself is kept.
        closed = true
    }

    fun setSink(listener: EventChannel.EventSink?) {
        sink = listener
        flush()
    }
}
