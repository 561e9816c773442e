/*
 * Holds one projectile's position, velocity and flight settings as a plain serializable value, so
 * its state can be encoded and rebuilt elsewhere.
 */
package io.rennetec.net

import io.rennetec.game.PickupKind
import kotlinx.serialization.Serializable

/**
 * Only id, owner, team, position and velocity are required; every later field has a default that
 * kotlinx.serialization uses when that field is absent from the input.
 */
@Serializable
data class NetProjectile(
    val id: Int,
    val ownerId: Int,
    val team: io.rennetec.game.KartTeam,
    val x: Float,
    val y: Float,
    val vx: Float,
    val vy: Float,
    val altitude: Float = 0f,
    val verticalVelocity: Float = 0f,
    val sourceKind: PickupKind = PickupKind.DeckGun,
    val rocket: Boolean = false,
    val homing: Boolean = false,
    val blastRadius: Float = 0f,
    val gravity: Float = 0f,
    val detonatesOnGround: Boolean = false,
    val bouncesRemaining: Int = 0,
    val lifetime: Float = 0f,
)
