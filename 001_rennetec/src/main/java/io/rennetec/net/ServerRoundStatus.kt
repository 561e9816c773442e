package io.rennetec.net

import kotlinx.serialization.Serializable

/**
 * Ready-up status of a round as reported by the server: how many players
 * are ready out of the total, and whether the receiving player is ready.
 */
@Serializable
data class ServerRoundStatus(
    val roundId: Int,
    val readyCount: Int,
    val playerCount: Int,
    val youAreReady: Boolean,
    val roomCode: String,
)
