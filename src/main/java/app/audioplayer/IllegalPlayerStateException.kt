/*
 * Exception with code 1003 that names the state play() rejected.
 */
package app.audioplayer

public class IllegalPlayerStateException(state: PlayerState) : PlayerException("1003",
    "Illegal player state: $state")
