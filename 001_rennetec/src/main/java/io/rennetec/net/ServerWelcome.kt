/*
 * Carries the server's opening description of a match to the client as a serializable message. It
 * converts that description into a sanitized MatchConfig, choosing the player's boat from an
 * explicit id or the seat's assigned boat.
 */
package io.rennetec.net

import io.rennetec.settings.MatchConfig
import kotlinx.serialization.Serializable

/**
 * Any field with a default may be missing from the decoded payload and then takes that default.
 */
@Serializable
data class ServerWelcome(
    val protocolVersion: Int = PROTOCOL_VERSION,
    val seat: Int,
    val humanCount: Int,
    val botCount: Int,
    val matchDurationSec: Float,
    val scoreToWin: Int,
    val tickRate: Int = SERVER_TICK_HZ,
    val snapshotRate: Int = SNAPSHOT_HZ,
    val arenaId: String,
    val serverTick: Long,
    val matchId: String,
    val seatBoats: List<String> = emptyList(),
    val seatNames: List<String> = emptyList(),
    val seatIsHuman: List<Boolean> = emptyList(),
    val roomCode: String = "",
    val seed: Int = 0,
    val resumeToken: String = "",
    val roundId: Int = 1,
    val privateRoom: Boolean = false,
) {
    /**
     * For example, with seat 1 and seatBoats ["a","b"], a blank argument picks "b". A seat past
     * the list's end gives "".
     */
    fun toMatchConfig(playerBoatId: String = ""): MatchConfig {
        // Without an explicit choice, use the boat the server assigned to our seat.
        val boat = playerBoatId.ifBlank { seatBoats.getOrElse(seat) { "" } }
        return MatchConfig(
            humanCount = humanCount,
            botCount = botCount,
            matchDurationSec = matchDurationSec,
            scoreToWin = scoreToWin,
            playerBoatId = boat,
            seatBoatIds = seatBoats,
            arenaId = arenaId,
        ).sanitized()
    }
}
