/*
 * Serializable record of one pickup's kind, position and optional owner and team.
 */
package io.rennetec.net

import io.rennetec.game.KartTeam
import io.rennetec.game.PickupKind
import kotlinx.serialization.Serializable

/**
 * ownerId and team become null when missing from decoded input.
 */
@Serializable
data class NetPickup(
    val id: Int,
    val kind: PickupKind,
    val x: Float,
    val y: Float,
    val ownerId: Int? = null,
    val team: KartTeam? = null,
)
