/*
 * The lifecycle states a player moves through, from IDLE to DESTROYED.
 */
package app.audioplayer

enum class PlayerState {
    IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, DESTROYED
}
