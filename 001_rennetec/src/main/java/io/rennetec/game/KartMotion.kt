/*
 * Advances one kart through a frame of arcade boat physics, changing its fields in place and
 * reading the water features from ArenaLayout. tickTimers runs down countdowns. move turns the
 * hull, applies throttle, drift, grip and water forces, moves the kart, hands off to vertical for
 * ramps, geysers and landings, and then reports a hazard. move resolves no collisions: confine
 * pushes the hull out of obstacles and walls, and coast reuses confine to stop a driverless proxy.
 */
package io.rennetec.game

import io.rennetec.game.GameConstants.DRIFT_LOG_JUMP_CLEARANCE
import io.rennetec.game.GameConstants.DRIFT_LOG_SLOW_SEC
import io.rennetec.game.GameConstants.DRIFT_LOG_SPEED_SCALE
import io.rennetec.game.GameConstants.KART_ACCELERATION
import io.rennetec.game.GameConstants.KART_BOOST_ACCELERATION
import io.rennetec.game.GameConstants.KART_BOOST_MAX_SPEED
import io.rennetec.game.GameConstants.KART_BRAKE_FORCE
import io.rennetec.game.GameConstants.KART_DRIFT_BOOST_MIN_CHARGE
import io.rennetec.game.GameConstants.KART_DRIFT_GRIP
import io.rennetec.game.GameConstants.KART_DRIFT_MIN_SPEED
import io.rennetec.game.GameConstants.KART_GRAVITY
import io.rennetec.game.GameConstants.KART_HARD_LANDING_SPEED
import io.rennetec.game.GameConstants.KART_LANDING_SPEED_KEEP
import io.rennetec.game.GameConstants.KART_LATERAL_GRIP
import io.rennetec.game.GameConstants.KART_MAX_SPEED
import io.rennetec.game.GameConstants.KART_REVERSE_ACCELERATION
import io.rennetec.game.GameConstants.KART_REVERSE_SPEED
import io.rennetec.game.GameConstants.KART_ROLLING_DRAG
import io.rennetec.game.GameConstants.KART_STEER_RESPONSE
import io.rennetec.game.GameConstants.KART_TURN_SPEED
import io.rennetec.game.GameConstants.KART_WALL_RESTITUTION
import io.rennetec.game.GameConstants.RAMP_LAUNCH_GAIN
import io.rennetec.game.GameConstants.RAMP_MAX_LAUNCH
import io.rennetec.game.GameConstants.RAMP_MIN_CLIMB_SPEED
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin

/** Water hazards that end a life. */
internal enum class Hazard { Whirlpool, Pit }

/** Receives the motion cues of one kart: kind and an amount in 0..1. */
internal typealias MotionCue = (FeedbackEventKind, Kart, Float) -> Unit

/**
 * Arcade boat handling on the active [ArenaLayout]: drive, drift, boosts, currents,
 * whirlpools, geysers, shallows, ramps, drift logs and the static push-out.
 */
internal object KartMotion {
    /** Drift charge gained per second of a held drift. */
    private const val DRIFT_CHARGE_RATE = 0.85f
    /** Length of the boost a released drift gives. */
    private const val DRIFT_BOOST_SEC = 0.75f
    /** Speed at which steering reaches its full turn rate. */
    private const val FULL_TURN_SPEED = 220f

    /** Runs down the timers every kart carries, alive or not. */
    fun tickTimers(kart: Kart, dt: Float) {
        // Each countdown stops at zero, so a value above zero always means the effect is still
        // running.
        kart.fireCooldown = max(0f, kart.fireCooldown - dt)
        kart.invulnerabilityTimer = max(0f, kart.invulnerabilityTimer - dt)
        kart.hitFlashTimer = max(0f, kart.hitFlashTimer - dt)
        kart.shieldTimer = max(0f, kart.shieldTimer - dt)
        kart.spikyTimer = max(0f, kart.spikyTimer - dt)
        kart.foulTimer = max(0f, kart.foulTimer - dt)
        kart.logSlowTimer = max(0f, kart.logSlowTimer - dt)
        kart.driftBoostTimer = max(0f, kart.driftBoostTimer - dt)
        // These display amounts fade at fixed rates: a boostAmount of 1 set by a pad is gone half
        // a second after the kart leaves the pad.
        kart.impactAmount = max(0f, kart.impactAmount - dt * 3f)
        kart.boostAmount = max(0f, kart.boostAmount - dt * 2f)
    }

    /**
     * One step of drive and water forces for a living kart. Returns the hazard that
     * ends its life, if it met one.
     */
    fun move(kart: Kart, input: PlayerInput, dt: Float, timeSec: Float, cue: MotionCue): Hazard? {
        val frozen = kart.foulTimer > 0f
        val throttle = if (frozen) 0f else input.throttle.coerceIn(-1f, 1f)
        val steer = if (frozen) 0f else input.steer.coerceIn(-1f, 1f)
        // Steering closes a fraction min(1, KART_STEER_RESPONSE·dt) of the gap to the target each
        // step, and the min keeps a long frame from overshooting; at a fraction of 0.2 it goes 0,
        // 0.2, 0.36 toward a target of 1.
        kart.steerInput += (steer - kart.steerInput) * min(1f, KART_STEER_RESPONSE * dt)
        val shallow = if (kart.airborne) null else ArenaLayout.shallowAt(kart.position)

        // Turn first, then split the world velocity on the new heading: what no longer
        // points along the hull is lateral slip, which the grip bleeds away.
        val heading = Vector2.fromAngle(kart.angle)
        val speedAlong = kart.velocity.dot(heading)
        // Backing up faster than 5 units flips the turn direction; the dead zone keeps a slight
        // backward drift from flipping it.
        val reverse = if (speedAlong < -5f) -1f else 1f
        // Turn rate grows with speed along the hull up to FULL_TURN_SPEED, so a stopped kart
        // cannot turn; at full steer and 110 along, the kart turns at half of KART_TURN_SPEED.
        var turn = KART_TURN_SPEED * kart.steerInput * min(1f, abs(speedAlong) / FULL_TURN_SPEED) * reverse
        if (kart.isDrifting) turn *= 1.2f
        if (kart.airborne) turn *= 0.35f
        kart.angle += turn * dt

        val forward = Vector2.fromAngle(kart.angle)
        val side = forward.perpendicular()
        var along = kart.velocity.dot(forward)
        var lateral = kart.velocity.dot(side)
        if (!kart.airborne) {
            // Top speed is scaled by the shallow's speedScale and, while the log slow timer runs,
            // by DRIFT_LOG_SPEED_SCALE; two factors of 0.5 give a quarter of KART_MAX_SPEED.
            val top = KART_MAX_SPEED * (shallow?.speedScale ?: 1f) *
                (if (kart.logSlowTimer > 0f) DRIFT_LOG_SPEED_SCALE else 1f)
            // Order matters: throttle against the motion brakes, throttle with the motion
            // accelerates up to the cap, and rolling drag applies only without throttle or at or
            // past the cap or the reverse limit.
            along = when {
                throttle > 0f && along < 0f -> along + KART_BRAKE_FORCE * throttle * dt
                throttle > 0f && along < top -> min(top, along + KART_ACCELERATION * throttle * dt)
                // The max stops a braking kart at zero within this step, so reversing can only
                // begin on the next one.
                throttle < 0f && along > 0f -> max(0f, along + KART_BRAKE_FORCE * throttle * dt)
                throttle < 0f && along > -KART_REVERSE_SPEED ->
                    max(-KART_REVERSE_SPEED, along + KART_REVERSE_ACCELERATION * throttle * dt)
                // Coasting, or above top speed after a boost: rolling drag, never below top
                // speed while the throttle is still open.
                along > 0f -> max(if (throttle > 0f) min(along, top) else 0f, along - KART_ROLLING_DRAG * dt)
                else -> min(0f, along + KART_ROLLING_DRAG * dt)
            }
            // This runs after the throttle cap, so a drift boost can lift the kart past top speed,
            // up to KART_BOOST_MAX_SPEED, but only while it moves forward.
            if (kart.driftBoostTimer > 0f && along > 0f) {
                along = min(KART_BOOST_MAX_SPEED, along + KART_BOOST_ACCELERATION * dt)
            }
            // Drift sees this step's speed after throttle and boost, and it runs before the grip
            // choice so that a drift starting or ending now already gets the matching grip.
            drift(kart, steer, along, dt, cue)
            val grip = (if (kart.isDrifting) KART_DRIFT_GRIP else KART_LATERAL_GRIP) * (shallow?.gripScale ?: 1f)
            // Exponential decay makes the slip loss independent of frame rate: a grip of 4 leaves
            // about 2 percent of the lateral speed after one second.
            lateral *= exp(-grip * dt)
        } else {
            lateral *= exp(-0.3f * dt)
        }
        if (frozen) {
            // A fouled kart keeps about 5 percent of its speed after one second.
            along *= exp(-3f * dt); lateral *= exp(-3f * dt)
        }
        kart.velocity = forward.scaled(along) + side.scaled(lateral)
        // While drifting, the display level is 0.35 plus the charge, capped at 1, so a charge of
        // 0.65 already shows full; after the drift it fades at 3 per second.
        kart.driftAmount = if (kart.isDrifting) min(1f, 0.35f + kart.driftCharge) else max(0f, kart.driftAmount - dt * 3f)

        if (!kart.airborne) {
            // Only the first pad under the kart applies. It pushes along its X direction while the
            // speed on that axis is below KART_BOOST_MAX_SPEED, and it refreshes boostAmount to 1
            // on every step the kart spends on it.
            ArenaLayout.boostPads.firstOrNull { it.contains(kart.position) }?.let { pad ->
                val axis = Vector2(if (pad.pointsPositiveX) 1f else -1f, 0f)
                if (kart.velocity.dot(axis) < KART_BOOST_MAX_SPEED) {
                    kart.velocity = kart.velocity + axis.scaled(KART_BOOST_ACCELERATION * 2f * dt)
                }
                kart.boostAmount = 1f
            }
            ArenaLayout.currents.forEach { current ->
                if (current.contains(kart.position)) {
                    kart.velocity = kart.velocity + current.heading.direction.scaled(current.strength * dt)
                }
            }
        }
        // Whirlpools sit outside the on-water block, so they also act on a kart in the air.
        ArenaLayout.whirlpools.forEach { pool ->
            val influence = pool.influenceAt(kart.position)
            if (influence <= 0f) return@forEach
            // At the exact center, normalized gives the zero vector, so pull and swirl both vanish
            // there.
            val inward = (pool.center - kart.position).normalized()
            // Clockwise on screen, where y grows downward, is the inward vector turned by -90°.
            val swirl = if (pool.clockwise) inward.perpendicular().scaled(-1f) else inward.perpendicular()
            kart.velocity = kart.velocity + (inward.scaled(pool.pull) + swirl.scaled(pool.swirl)).scaled(influence * dt)
        }

        // The position before the move lets vertical find the ramp the kart was on before it
        // crossed the lip.
        val from = kart.position
        kart.position = kart.position + kart.velocity.scaled(dt)
        vertical(kart, from, dt, timeSec, cue)

        // Hazards are tested after vertical: a kart that landed this step can be swallowed and one
        // that just launched cannot, and a swallowing whirlpool wins over a pit at the same spot.
        if (kart.airborne) return null
        if (ArenaLayout.swallowingWhirlpoolAt(kart.position) != null) return Hazard.Whirlpool
        if (ArenaLayout.isHazardAt(kart.position)) return Hazard.Pit
        return null
    }

    /** Automatic drift: a hard turn at speed charges it, letting go cashes the charge as a boost. */
    private fun drift(kart: Kart, steer: Float, along: Float, dt: Float, cue: MotionCue) {
        // The raw steer decides, not the smoothed steerInput: past 0.6 in either direction while
        // moving forward above KART_DRIFT_MIN_SPEED asks for a drift.
        val wants = abs(steer) > 0.6f && along > KART_DRIFT_MIN_SPEED
        // Steering hard the other way falls to the release branch, so a drift in the new direction
        // can only start on the next step.
        if (wants && (!kart.isDrifting || sign(steer) == kart.driftDirection)) {
            if (!kart.isDrifting) {
                kart.isDrifting = true
                kart.driftDirection = sign(steer)
                kart.driftCharge = 0f
            }
            // Charge fills at 0.85 per second and reaches 1 after about 1.18 seconds; comparing
            // before and after fires each spark only on the step its threshold is crossed.
            val before = kart.driftCharge
            kart.driftCharge = min(1f, kart.driftCharge + DRIFT_CHARGE_RATE * dt)
            if (before < KART_DRIFT_BOOST_MIN_CHARGE && kart.driftCharge >= KART_DRIFT_BOOST_MIN_CHARGE) {
                cue(FeedbackEventKind.DriftSpark, kart, 0.5f)
            }
            if (before < 1f && kart.driftCharge >= 1f) cue(FeedbackEventKind.DriftSpark, kart, 1f)
        } else if (kart.isDrifting) {
            // A charge below the minimum ends the drift with no reward; otherwise the boost always
            // lasts 0.75 seconds and only the cue reflects the charge.
            if (kart.driftCharge >= KART_DRIFT_BOOST_MIN_CHARGE) {
                kart.driftBoostTimer = DRIFT_BOOST_SEC
                cue(FeedbackEventKind.DriftBoost, kart, kart.driftCharge)
            }
            kart.isDrifting = false
            kart.driftCharge = 0f
            kart.driftDirection = 0f
        }
    }

    /** Ramps, geysers, flight and landing. */
    private fun vertical(kart: Kart, from: Vector2, dt: Float, timeSec: Float, cue: MotionCue) {
        if (kart.airborne) {
            // Altitude uses the speed from the start of the step plus the half g·dt² term, which
            // is exact under constant gravity.
            kart.altitude += kart.verticalVelocity * dt - 0.5f * KART_GRAVITY * dt * dt
            kart.verticalVelocity -= KART_GRAVITY * dt
            val ground = ArenaLayout.surfaceHeightAt(kart.position)
            // Landing is tested against the surface under the new position; the cue amount is the
            // downward speed divided by KART_HARD_LANDING_SPEED, clamped to 1.
            if (kart.altitude <= ground) {
                val impact = -kart.verticalVelocity
                kart.altitude = ground
                kart.airborne = false
                kart.verticalVelocity = 0f
                kart.velocity = kart.velocity.scaled(KART_LANDING_SPEED_KEEP)
                cue(FeedbackEventKind.KartLanded, kart, (impact / KART_HARD_LANDING_SPEED).coerceIn(0f, 1f))
            }
            return
        }
        val ground = ArenaLayout.surfaceHeightAt(kart.position)
        if (ground < kart.altitude - 2f) {
            // Off the lip: a fast climb along the ramp's heading launches, anything else drops.
            val ramp = ArenaLayout.rampAt(from)
            val climb = ramp?.let { kart.velocity.dot(it.heading.direction) } ?: 0f
            kart.airborne = true
            // Every lip drop makes the kart airborne; without a fast enough climb it starts at
            // zero vertical speed and falls.
            kart.verticalVelocity = 0f
            if (ramp != null && climb >= RAMP_MIN_CLIMB_SPEED) {
                // The launch is capped at RAMP_MAX_LAUNCH, so the cue amount reaches 1 only at the
                // cap.
                kart.verticalVelocity = min(climb * ramp.slope * RAMP_LAUNCH_GAIN, RAMP_MAX_LAUNCH)
                cue(FeedbackEventKind.RampLaunch, kart, kart.verticalVelocity / RAMP_MAX_LAUNCH)
            }
            return
        }
        kart.altitude = ground
        // Only the first active geyser under the kart fires, launching it at the geyser's fixed
        // speed whatever the kart's own speed.
        ArenaLayout.geysers.firstOrNull { it.contains(kart.position) && it.isActiveAt(timeSec) }?.let { geyser ->
            kart.airborne = true
            kart.verticalVelocity = geyser.launchSpeed
            cue(FeedbackEventKind.GeyserErupt, kart, 1f)
        }
    }

    /**
     * Pushes the hull out of solid obstacles, icebergs and drift logs (a few passes), then
     * inside the arena bounds. Returns true when anything pushed it.
     */
    fun confine(kart: Kart, timeSec: Float): Boolean {
        var pushed = false
        // Pushing out of one shape can push into another, so up to 4 passes run, stopping after a
        // pass that moved nothing; any pass that moves the kart sets pushed.
        for (pass in 0 until 4) {
            var moved = false
            for (obstacle in ArenaLayout.solidObstacles) {
                val contact = BoatHull.contactRect(kart.position, kart.angle, obstacle) ?: continue
                // Negligible penetration is skipped so that a hull resting on a face does not
                // count as moved; iceberg contacts have no such threshold.
                if (contact.penetration <= 0.0001f) continue
                push(kart, contact); moved = true
            }
            for (berg in ArenaLayout.icebergs) {
                val contact = BoatHull.contactCapsule(kart.position, kart.angle, berg.center, berg.center, berg.radius) ?: continue
                push(kart, contact); moved = true
            }
            // Only a kart in the air above DRIFT_LOG_JUMP_CLEARANCE passes over drift logs, which
            // are tested at timeSec.
            if (!(kart.airborne && kart.altitude > DRIFT_LOG_JUMP_CLEARANCE)) {
                for (log in ArenaLayout.driftLogs) {
                    val contact = log.contactAgainst(kart.position, kart.angle, timeSec) ?: continue
                    if (contact.penetration <= 0.0001f) continue
                    push(kart, contact); moved = true
                    kart.logSlowTimer = DRIFT_LOG_SLOW_SEC
                }
            }
            if (!moved) break
            pushed = true
        }
        // The clamp moves the hull's center: support gives how far the hull reaches in a
        // direction, so with a reach of 12 to the left the center cannot go below x 12.
        if (!BoatHull.withinArena(kart.position, kart.angle)) {
            val minX = BoatHull.support(kart.angle, Vector2(-1f, 0f))
            val maxX = GameConstants.ARENA_WIDTH - BoatHull.support(kart.angle, Vector2(1f, 0f))
            val minY = BoatHull.support(kart.angle, Vector2(0f, -1f))
            val maxY = GameConstants.ARENA_HEIGHT - BoatHull.support(kart.angle, Vector2(0f, 1f))
            val x = kart.position.x.coerceIn(minX, maxX)
            val y = kart.position.y.coerceIn(minY, maxY)
            // Each clamped axis reflects its own velocity component with restitution, so a corner
            // hit reflects both.
            if (x != kart.position.x) kart.velocity = Vector2(-kart.velocity.x * KART_WALL_RESTITUTION, kart.velocity.y)
            if (y != kart.position.y) kart.velocity = Vector2(kart.velocity.x, -kart.velocity.y * KART_WALL_RESTITUTION)
            kart.position = Vector2(x, y)
            pushed = true
        }
        return pushed
    }

    private fun push(kart: Kart, contact: BoatHull.Contact) {
        kart.position = kart.position + contact.normal.scaled(contact.penetration + 0.001f)
        val into = kart.velocity.dot(contact.normal)
        // Only motion into the surface changes: with into at -100 and restitution 0.5, 150 is
        // added along the normal and the kart leaves at 50.
        if (into < 0f) kart.velocity = kart.velocity - contact.normal.scaled(into * (1f + KART_WALL_RESTITUTION))
    }

    /**
     * Advances a proxy with no input: heading and velocity turn at [turnRate], rolling drag
     * slows it. False once it is blocked or has stopped.
     */
    fun coast(kart: Kart, turnRate: Float, dt: Float, timeSec: Float): Boolean {
        if (!kart.alive) return false
        val speed = kart.velocity.length()
        if (speed < 2f) return false
        val turn = turnRate * dt
        kart.angle += turn
        val c = cos(turn); val s = sin(turn)
        // Speed drops by drag·dt, never below zero, as one factor on both components: speed 100
        // with drag·dt of 5 gives a factor of 0.95.
        val scale = max(0f, speed - KART_ROLLING_DRAG * dt) / speed
        kart.velocity = Vector2((kart.velocity.x * c - kart.velocity.y * s) * scale, (kart.velocity.x * s + kart.velocity.y * c) * scale)
        kart.position = kart.position + kart.velocity.scaled(dt)
        // confine runs first and may change the velocity; any push ends the coast, and so does
        // falling below 2 units.
        return !confine(kart, timeSec) && kart.velocity.length() >= 2f
    }
}
