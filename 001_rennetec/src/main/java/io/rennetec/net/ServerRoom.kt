package io.rennetec.net

import kotlinx.serialization.Serializable

/**
 * A room on the server as reported by the server.
 */
@Serializable
data class ServerRoom(
    val code: String,
    val arenaId: String,
    val hostName: String,
    val members: List<String> = emptyList(),
    val youAreHost: Boolean = false,
    val maxSeats: Int = 8,
    val botCount: Int = 0,
    val matchInProgress: Boolean = false,
    val lan: Boolean = false,
)
