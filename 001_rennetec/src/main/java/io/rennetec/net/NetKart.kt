/*
 * Holds one kart's state as an immutable, serializable value: position, velocity, angle, health,
 * score, airborne and drift state, the held pickup with its ammo, and several timers.
 */
package io.rennetec.net

import io.rennetec.game.KartTeam
import io.rennetec.game.PickupKind
import kotlinx.serialization.Serializable

/**
 * Only id through score lack defaults, so input must carry them; any other field missing from
 * input decodes to the default given here. KartTeam and PickupKind also need serializers for this
 * class to compile.
 */
@Serializable
data class NetKart(
    val id: Int,
    val team: KartTeam,
    val x: Float,
    val y: Float,
    val vx: Float,
    val vy: Float,
    val angle: Float,
    val health: Int,
    val score: Int,
    val alive: Boolean = true,
    val altitude: Float = 0f,
    val verticalVelocity: Float = 0f,
    val airborne: Boolean = false,
    val isDrifting: Boolean = false,
    val driftCharge: Float = 0f,
    val driftDirection: Float = 0f,
    val steerInput: Float = 0f,
    val heldPickup: PickupKind? = null,
    val heldAmmo: Int = 0,
    val shieldTimer: Float = 0f,
    val spikyTimer: Float = 0f,
    val foulTimer: Float = 0f,
    val lobChargeSec: Float = 0f,
    val machineGunTimer: Float = 0f,
    val driftBoostTimer: Float = 0f,
    val invulnerabilityTimer: Float = 0f,
    val respawnTimer: Float = 0f,
    val lastAttackerId: Int? = null,
    val fireCooldown: Float = 0f,
    val boostAmount: Float = 0f,
    val logSlowTimer: Float = 0f
)
