package io.rennetec.net

import io.rennetec.game.KartTeam
import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of one mine for the network.
 */
@Serializable
data class NetMine(
    val id: Int,
    val ownerId: Int,
    val team: KartTeam,
    val x: Float,
    val y: Float,
    val armTimer: Float,
    val ageSec: Float = 0f,
)
