/*
 * Room settings validated in init, so no instance can hold out-of-range values.
 */
package dev.melrenex.realtime

data class RoomOptions(
  val name: String,
  val maxPlayers: Int = 8,
  val visible: Boolean = false,
  val reconnectWindowMs: Int = 30_000,
) {
  init {
    validateText(name, 128)
    // require throws IllegalArgumentException. The defaults of 8 and 30000 fall inside these
    // ranges.
    require(maxPlayers in 1..255)
    require(reconnectWindowMs in 0..300_000)
  }
}
