/*
 * Exception with code 1015 that carries a caller-supplied message.
 */
package app.audioplayer

class PlayerErrorException(message: String) : PlayerException("1015", message)
