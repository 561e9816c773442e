package io.rennetec.net

import kotlinx.serialization.Serializable

/**
 * One game found on the local network. [code] identifies the game and [host] is the
 * address to reach it at. [players] is the current player count, [arena] an optional
 * label for the chosen arena, and [inMatch] tells whether a match is already running.
 */
@Serializable
data class LanGame(
    val code: String,
    val host: String,
    val players: Int = 1,
    val arena: String = "",
    val inMatch: Boolean = false,
)
