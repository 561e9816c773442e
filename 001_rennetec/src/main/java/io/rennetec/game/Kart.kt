/*
 * Holds the state of one kart as a data class. Identity, team and player flag are fixed at
 * construction, while motion, health, score, timers and a held pickup with its ammo are var
 * properties that other code overwrites in place. Only id, team, isPlayer and position must be
 * supplied.
 */
package io.rennetec.game

/**
 * Defaults are evaluated in declaration order, so previousPosition comes from position.copy() and
 * previousAngle from the angle passed in. Generated equals and hashCode cover every property,
 * mutable ones included, so a kart's hash changes as its state does.
 */
data class Kart(
    val id: Int,
    val team: KartTeam,
    val isPlayer: Boolean,
    var position: Vector2,
    var velocity: Vector2 = Vector2(),
    var angle: Float = 0f,
    var previousPosition: Vector2 = position.copy(),
    var previousAngle: Float = angle,
    var health: Int = GameConstants.MAX_HEALTH,
    var alive: Boolean = true,
    var fireCooldown: Float = 0f,
    var respawnTimer: Float = 0f,
    var score: Int = 0,
    var aiWantsAction: Boolean = false,
    var invulnerabilityTimer: Float = 0f,
    var hitFlashTimer: Float = 0f,
    var driftAmount: Float = 0f,
    var steerInput: Float = 0f,
    var speedRatio: Float = 0f,
    var lastAttackerId: Int? = null,
    var isDrifting: Boolean = false,
    var driftCharge: Float = 0f,
    var driftDirection: Float = 0f,
    var driftBoostTimer: Float = 0f,
    var boostAmount: Float = 0f,
    var impactAmount: Float = 0f,
    var shieldTimer: Float = 0f,
    var spikyTimer: Float = 0f,
    var foulTimer: Float = 0f,
    var logSlowTimer: Float = 0f,
    var lobChargeSec: Float = 0f,
    var machineGunTimer: Float = 0f,
    var altitude: Float = 0f,
    var previousAltitude: Float = 0f,
    var verticalVelocity: Float = 0f,
    var airborne: Boolean = false,
    var heldPickup: PickupKind? = null,
    var heldAmmo: Int = 0,
    var rapidFireArmed: Boolean = false
)
