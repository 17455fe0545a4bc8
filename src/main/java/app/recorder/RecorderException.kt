package app.recorder

/**
 * Answered to Flutter as an error with [code] and the message.
 */
open class RecorderException(val code: String, message: String) : RuntimeException(message)
