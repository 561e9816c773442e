package io.rennetec.game

import kotlinx.serialization.Serializable

/**
 * Confirmation of one action of a kart. It carries the action's [actionId],
 * the kart's [ordinal], and the ids of the projectiles, mines, pickups and
 * events tied to that action. The id lists default to empty.
 */
@Serializable
data class ActionConfirmation(
    val kartId: Int,
    val actionId: Long,
    val ordinal: Int,
    val projectileIds: List<Int> = emptyList(),
    val mineIds: List<Int> = emptyList(),
    val pickupIds: List<Int> = emptyList(),
    val eventIds: List<Int> = emptyList(),
)
