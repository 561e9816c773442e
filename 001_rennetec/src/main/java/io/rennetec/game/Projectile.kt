/*
 * Holds the mutable state of one fired shot: its motion, altitude with vertical speed and gravity,
 * lifetime, hit effects and remaining bounces. The previous position and altitude default to the
 * starting values.
 */
package io.rennetec.game

/**
 * sourceKind follows the rocket flag unless it is passed in.
 */
data class Projectile(
    val id: Int,
    val ownerId: Int,
    var position: Vector2,
    var velocity: Vector2,
    val team: KartTeam,
    var alive: Boolean = true,
    var lifetime: Float = 1.75f,
    var previousPosition: Vector2 = position.copy(),
    val damage: Int = 9,
    val knockback: Float = 55f,
    val rocket: Boolean = false,
    val homing: Boolean = false,
    val blastRadius: Float = 0f,
    val sourceKind: PickupKind = if (rocket) PickupKind.Torpedo else PickupKind.DeckGun,
    var altitude: Float = 26f,
    var previousAltitude: Float = altitude,
    var verticalVelocity: Float = 0f,
    val gravity: Float = 0f,
    val detonatesOnGround: Boolean = false,
    var groundImpact: Boolean = false,
    var bouncesRemaining: Int = 0,
    var targetRewindTicks: Int = 0
)
