package app.audioplayer

/**
 * Code "1002": a required argument of the call is missing.
 */
class ArgumentNullException(message: String) : PlayerException("1002", message)
