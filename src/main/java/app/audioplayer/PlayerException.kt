/*
 * Base runtime exception pairing a message with a string error code.
 */
package app.audioplayer

open class PlayerException(private val code: String, message: String) : RuntimeException(message) {
    fun getErrorCode(): String {
        return code
    }
}
