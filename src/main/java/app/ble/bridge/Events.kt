package app.ble.bridge

/**
 * An error event waiting in EventBuffer for its listener.
 */
class ErrorEvent(val code: String?, val message: String?, val value: Any?)

/**
 * The end of the stream, waiting in EventBuffer for its listener.
 */
object CompleteEvent
