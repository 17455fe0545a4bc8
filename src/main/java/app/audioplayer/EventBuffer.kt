package app.audioplayer

import w2.d_2

/**
 * A queue of buffered events
 *
 * The buffer will ensure ordering of events: all previous pending events
 * are flushed to the [sink] once it is set. Previously flushed
 * events are not flushed again.
 */
class EventBuffer() : d_2.b_2 {
    private var sink: d_2.b_2? = null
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
                is CloseEvent -> sink?.c()
                is MessageEvent -> sink?.b(o.name, o.extra, o.data)
                else -> sink?.a(o)
            }
        }
        pending.clear()
    }

    override fun a(event: Any) {
        enqueue(event)
        flush()
    }

    override fun b(name: String?, extra: String?, data: Any?) {
        enqueue(MessageEvent(name, extra, data))
        flush()
    }

    override fun c() {
        enqueue(CloseEvent)
        flush()
        // Set after queueing so the close event itself is kept.
        closed = true
    }

    fun setSink(listener: d_2.b_2?) {
        sink = listener
        flush()
    }
}
