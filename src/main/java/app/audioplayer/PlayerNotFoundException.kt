/*
 * Reports a lookup for a player id that has no stored player.
 */
package app.audioplayer

class PlayerNotFoundException(id: Number) : PlayerException("1001", "There is not audio player with $id")
