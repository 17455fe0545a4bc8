package app.audioplayer

/**
 * An error event waiting in EventBuffer for its sink.
 */
class MessageEvent(val name: String?, val extra: String?, val data: Any?)

/**
 * The end of the stream, waiting in EventBuffer for its sink.
 */
object CloseEvent
