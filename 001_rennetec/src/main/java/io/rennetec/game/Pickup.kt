/*
 * Stores a pickup's kind and position, a mutable alive flag, and an optional owner and team.
 */
package io.rennetec.game

data class Pickup(
    val id: Int,
    val kind: PickupKind,
    val position: Vector2,
    var alive: Boolean = true,
    val ownerId: Int? = null,
    val team: KartTeam? = null,
)
