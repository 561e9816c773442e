package io.rennetec.net

import io.rennetec.game.GameEngine
import io.rennetec.game.Kart
import io.rennetec.game.Vector2
import kotlin.ranges.coerceAtLeast

/** Linear state blend. */
internal fun lerp(from: Float, to: Float, alpha: Float): Float = from + (to - from) * alpha

private const val TELEPORT_THRESHOLD = 600f // world units; a respawn, not ordinary motion

internal fun lerpAngle(from: Float, to: Float, alpha: Float): Float {
    val tau = Math.PI.toFloat() * 2f
    // Brings the difference into one turn, then into [-π, π], so the blend takes the short way
    // round; 350° to 10° moves 20°, not 340°.
    var delta = (to - from) % tau
    if (delta > tau / 2f) delta -= tau
    if (delta < -tau / 2f) delta += tau
    return from + delta * alpha
}

/**
 * Renders [this] (the newer snapshot) blended from [before] by [alpha] ∈ [0, 1]
 * (0 = all `before`, 1 = all this). Continuous state is blended so remote karts
 * move on the render clock instead of teleporting every snapshot; discrete state
 * snaps from this snapshot. A large positional delta (a respawn) or an alive
 * flip snaps instead of gliding across the map.
 */
internal fun NetKart.interpolatedFrom(before: NetKart?, alpha: Float, seconds: Float): NetKart {
    if (before == null) return this
    // Manhattan distance in world units; over 600 counts as a respawn rather than motion.
    val jumped = kotlin.math.abs(x - before.x) + kotlin.math.abs(y - before.y) > TELEPORT_THRESHOLD
    if (jumped || before.alive != alive) return this // teleport / respawn overrides the lerp
    return copy(
        x = interpolateRemotePosition(before.x, x, before.vx, vx, seconds, alpha),
        y = interpolateRemotePosition(before.y, y, before.vy, vy, seconds, alpha),
        vx = lerp(before.vx, vx, alpha),
        vy = lerp(before.vy, vy, alpha),
        angle = lerpAngle(before.angle, angle, alpha),
        altitude = lerp(before.altitude, altitude, alpha),
    )
}

/**
 * Advances a replicated projectile along its velocity (and ballistic arc) by
 * [seconds], unless the engine reports the path blocked, in which case it stays put.
 */
internal fun NetProjectile.extrapolated(seconds: Float, engine: GameEngine): NetProjectile {
    if (seconds <= 0f) return this
    val projected = Vector2(x + vx * seconds, y + vy * seconds)
    // The arc term is skipped entirely for projectiles without gravity, leaving altitude fixed.
    val verticalDelta = if (gravity != 0f) {
        verticalVelocity * seconds - 0.5f * gravity * seconds * seconds
    } else {
        0f
    }
    // The projectile never extrapolates below ground; altitude clamps at 0.
    val projectedAltitude = (altitude + verticalDelta).coerceAtLeast(0f)
    // The path is checked at the lower of the two altitudes, so a shot descending into cover
    // counts as blocked.
    if (!engine.projectilePathClear(Vector2(x, y), projected, minOf(altitude, projectedAltitude))) {
        // A blocked projectile is returned unmoved rather than placed partway along the path.
        return this
    }
    return copy(
        x = projected.x,
        y = projected.y,
        altitude = projectedAltitude,
    )
}

/** Linear blend of position and altitude from [before]. */
internal fun NetProjectile.interpolatedFrom(before: NetProjectile?, alpha: Float): NetProjectile {
    if (before == null) return this
    return copy(
        x = lerp(before.x, x, alpha),
        y = lerp(before.y, y, alpha),
        altitude = lerp(before.altitude, altitude, alpha),
    )
}

/** Writes the whole host-authoritative kart state into [kart]. */
internal fun NetKart.writeInto(kart: Kart) {
    kart.position.x = x
    kart.position.y = y
    // Previous position, angle and altitude are reset to the new values so render smoothing does
    // not blend from a stale pose.
    kart.previousPosition = Vector2(x, y)
    kart.velocity.x = vx
    kart.velocity.y = vy
    kart.angle = angle
    kart.previousAngle = angle
    kart.health = health
    kart.score = score
    kart.alive = alive
    kart.altitude = altitude
    kart.previousAltitude = altitude
    kart.verticalVelocity = verticalVelocity
    kart.airborne = airborne
    kart.isDrifting = isDrifting
    kart.driftCharge = driftCharge
    kart.driftDirection = driftDirection
    kart.steerInput = steerInput
    kart.heldPickup = heldPickup
    kart.heldAmmo = heldAmmo
    kart.fireCooldown = fireCooldown
    kart.shieldTimer = shieldTimer
    kart.spikyTimer = spikyTimer
    kart.foulTimer = foulTimer
    kart.logSlowTimer = logSlowTimer
    kart.boostAmount = boostAmount
    kart.lobChargeSec = lobChargeSec
    kart.machineGunTimer = machineGunTimer
    kart.driftBoostTimer = driftBoostTimer
    kart.invulnerabilityTimer = invulnerabilityTimer
    kart.respawnTimer = respawnTimer
    kart.lastAttackerId = lastAttackerId
}
