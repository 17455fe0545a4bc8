package app.recorder

import io.flutter.plugin.common.EventChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The recorders that live in the foreground service, by id.
 */
class RecorderManager {
    private val recorders = ConcurrentHashMap<Int, AudioRecorder>()
    private val nextId = AtomicInteger(0)

    /**
     * Makes a recorder with a fresh id, sending its events on the channel that [eventChannelBuilder]
     * gives for that id.
     */
    fun create(
        sampleRate: Int,
        channelConfig: Int,
        description: String,
        eventChannelBuilder: (Int) -> EventChannel
    ): AudioRecorder {
        val id = nextId.getAndIncrement()
        return AudioRecorder(id, sampleRate, channelConfig, description, eventChannelBuilder(id))
            .also { recorders[id] = it }
    }

    fun find(id: Int): AudioRecorder? = recorders[id]

    fun remove(id: Int) {
        recorders.remove(id)
    }

    fun hasRecorders(): Boolean = recorders.isNotEmpty()

    fun releaseAll() {
        recorders.values.forEach { it.release() }
        recorders.clear()
    }
}
