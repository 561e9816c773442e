/*
 * Translates game entities to flat wire records and back for the online mode. Outbound, each toNet
 * splits Vector2 fields into separate x and y floats. Inbound, the to functions rebuild the
 * Vector2s and fill fields the wire does not carry with defaults or with values from a previous
 * local instance. snapshotEntities applies the outbound conversion to a whole snapshot and leaves
 * mines and events to be converted separately.
 */
package io.rennetec.net

import io.rennetec.game.GameFeedbackEvent
import io.rennetec.game.GameSnapshot
import io.rennetec.game.Kart
import io.rennetec.game.Mine
import io.rennetec.game.Pickup
import io.rennetec.game.Projectile
import io.rennetec.game.Vector2

/**
 * Arguments are positional, so their order must match NetKart's constructor; swapping two fields
 * of the same type would still compile but send wrong values.
 */
fun Kart.toNet() = NetKart(
    id, team, position.x, position.y, velocity.x, velocity.y,
    angle, health, score, alive,
    altitude, verticalVelocity, airborne,
    isDrifting, driftCharge, driftDirection,
    steerInput, heldPickup, heldAmmo,
    shieldTimer, spikyTimer, foulTimer,
    lobChargeSec, machineGunTimer, driftBoostTimer,
    invulnerabilityTimer, respawnTimer, lastAttackerId,
    fireCooldown, boostAmount, logSlowTimer,
)

fun Projectile.toNet() = NetProjectile(
    id, ownerId, team, position.x, position.y, velocity.x, velocity.y,
    altitude, verticalVelocity, sourceKind, rocket, homing,
    blastRadius, gravity, detonatesOnGround, bouncesRemaining,
    lifetime,
)

fun Pickup.toNet() = NetPickup(id, kind, position.x, position.y, ownerId, team)

fun Mine.toNet() = NetMine(id, ownerId, team, position.x, position.y, armTimer, ageSec)

/**
 * NetEvent carries no age, so toEvent takes it as a parameter instead.
 */
fun GameFeedbackEvent.toNet() = NetEvent(
    id, kind, position.x, position.y, kartId, sourceKartId, direction.x, direction.y,
    amount, pickupKind,
)

/** Rebuilds a kart from the wire; client-only visual state is carried over from [previous]. */
fun NetKart.toKart(previous: Kart? = null, isLocal: Boolean = false) = Kart(
    id, team, isLocal, Vector2(x, y), Vector2(vx, vy),
    angle, previous?.position?.copy() ?: Vector2(x, y), previous?.angle ?: angle,
    health, alive, fireCooldown, respawnTimer, score, false,
    invulnerabilityTimer, previous?.hitFlashTimer ?: 0f,
    previous?.driftAmount ?: 0f,
    steerInput, previous?.speedRatio ?: 0f, lastAttackerId,
    isDrifting, driftCharge, driftDirection, driftBoostTimer,
    boostAmount, previous?.impactAmount ?: 0f,
    shieldTimer, spikyTimer, foulTimer,
    logSlowTimer, lobChargeSec, machineGunTimer,
    altitude, previous?.altitude ?: altitude, verticalVelocity, airborne,
    heldPickup, heldAmmo,
)

/**
 * With a previous projectile, its position and altitude fill the second position and altitude
 * slots; without one, both copy the wire values, so any difference between them is zero.
 */
fun NetProjectile.toProjectile(previous: Projectile? = null) = Projectile(
    id, ownerId, Vector2(x, y), Vector2(vx, vy), team, false, lifetime,
    previous?.position?.copy() ?: Vector2(x, y), 0, 0f,
    rocket, homing, blastRadius, sourceKind, altitude,
    previous?.altitude ?: altitude, verticalVelocity, gravity, detonatesOnGround,
    false, bouncesRemaining,
)

fun NetPickup.toPickup() = Pickup(id, kind, Vector2(x, y), false, ownerId, team)

fun NetMine.toMine() = Mine(id, ownerId, team, Vector2(x, y), armTimer, ageSec)

/**
 * The rebuilt event starts at age 0 unless the caller supplies how old it is.
 */
fun NetEvent.toEvent(ageSec: Float = 0f) = GameFeedbackEvent(
    id, kind, Vector2(x, y), ageSec, kartId, sourceKartId,
    Vector2(dirX, dirY), amount, pickupKind,
)

/** Converts a snapshot's karts, projectiles and pickups to their wire forms. */
fun snapshotEntities(source: GameSnapshot): Triple<List<NetKart>, List<NetProjectile>, List<NetPickup>> =
    Triple(
        source.karts.map { it.toNet() },
        source.projectiles.map { it.toNet() },
        source.pickups.map { it.toNet() },
    )
