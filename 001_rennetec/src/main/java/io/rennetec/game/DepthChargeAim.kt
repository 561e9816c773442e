package io.rennetec.game

import kotlin.math.sqrt

/**
 * Aiming for the Depth Charge.
 *
 * The charge is a regular [Projectile] with altitude and gravity, so the cursor
 * has to predict a *ballistic* landing point. That is pure physics and lives here
 * where it can be unit tested without a GL context.
 *
 * The throw model:
 *  - speed and range both ramp with [charge01] in [0..1] (max 0.9 s of hold),
 *  - the muzzle sits on the hull, [MUZZLE_ALTITUDE_Y] up,
 *  - gravity is flat and the loft is solved so every arc lands at [range] along
 *    the muzzle heading.
 */
object DepthChargeAim {

    /** Seconds of hold for a full charge. */
    private const val MAX_HOLD_SEC = 0.9f

    /**
     * Launch speed spans 1152 to 1664 across the charge range.
     */
    private const val MIN_LAUNCH_SPEED = 1_152f
    private const val MAX_LAUNCH_SPEED = 1_664f

    /**
     * Horizontal landing distance spans 400 to 1280.
     */
    private const val MIN_RANGE = 400f
    private const val MAX_RANGE = 1_280f

    /** Height of the muzzle above the hull. */
    private const val MUZZLE_ALTITUDE_Y = 26f

    /** Forward offset of the muzzle from the kart's position. */
    private const val DECK_OFFSET_X = 40f

    /** Fixed arc gravity. */
    private const val GRAVITY = 1_150f

    /**
     * One shot's worth of ballistic data.
     *
     * @property verticalVelocity signed launch vertical speed ("loft"); positive
     *   is upward.
     * @property gravity positive pull toward the ground.
     */
    data class Throw(
        val muzzle: Vector2,
        val landing: Vector2,
        val direction: Vector2,
        val speed: Float,
        val range: Float,
        val verticalVelocity: Float,
        val gravity: Float,
        val muzzleAltitude: Float,
        val charge01: Float
    )

    /** A simulated point along the arc (screen position + altitude). */
    data class Sample(val position: Vector2, val altitude: Float)

    /**
     * Hold time maps linearly to charge, for example 0.45 s gives 0.5. Holds longer than 0.9 s
     * stay at 1, and negative holds give 0.
     */
    fun charge01(holdSec: Float): Float = (holdSec / MAX_HOLD_SEC).coerceIn(0f, 1f)

    /**
     * At charge 0.5 the speed is 1408.
     */
    fun speed(charge01: Float): Float = lerp(MIN_LAUNCH_SPEED, MAX_LAUNCH_SPEED, charge01)

    /**
     * At charge 0.5 the range is 840.
     */
    fun range(charge01: Float): Float = lerp(MIN_RANGE, MAX_RANGE, charge01)

    /** Solve the throw for [kart] at the given [charge01]. */
    fun throwFrom(kart: Kart, charge01: Float): Throw =
        throwFrom(kart.position, kart.angle, kart.altitude, charge01)

    /**
     * Solve the throw from explicit muzzle inputs (without a full [Kart]).
     */
    fun throwFrom(
        origin: Vector2,
        angle: Float,
        hullAltitude: Float,
        charge01: Float
    ): Throw {
        /**
         * Clamped once here, so `Throw.charge01` records the value actually used.
         */
        val t = charge01.coerceIn(0f, 1f)
        val speed = speed(t)
        val range = range(t)
        val direction = Vector2.fromAngle(angle)
        /**
         * The muzzle sits 40 units ahead along the heading. Range is measured from it, not from
         * the kart centre.
         */
        val muzzle = origin + direction.scaled(DECK_OFFSET_X)
        /**
         * Launch height is the hull's own altitude plus 26. A raised kart therefore needs less
         * loft.
         */
        val muzzleAltitude = hullAltitude + MUZZLE_ALTITUDE_Y

        // Flight time for the charge to come horizontally to a distance `range`,
        // then a loft that makes gravity land it there.
        val time = (range / speed.coerceAtLeast(1f)).coerceAtLeast(0.001f)
        /**
         * Chosen so that h + vz·t − ½·g·t² = 0 exactly at `time`, so the arc lands at `range`. For
         * example, at charge 0 on flat ground: t = 400/1152 ≈ 0.347 s, ½·1150·0.1206 ≈ 69.3, minus
         * 26 gives 43.3, and vz ≈ 124.8 upward.
         */
        val verticalVelocity = (0.5f * GRAVITY * time * time - muzzleAltitude) / time

        return Throw(
            muzzle = muzzle,
            landing = muzzle + direction.scaled(range),
            direction = direction,
            speed = speed,
            range = range,
            verticalVelocity = verticalVelocity,
            gravity = GRAVITY,
            muzzleAltitude = muzzleAltitude,
            charge01 = t
        )
    }

    // -------------------------------------------------------------------------
    // Ballistics
    // -------------------------------------------------------------------------

    /**
     * Where an in-flight charge will touch the ground, or `null` if the
     * projectile is not a Depth Charge or has no gravity.
     *
     * From altitude `h` with vertical velocity `v` and gravity `g`:
     *   t = (v + sqrt(v² + 2·g·h)) / g   (the positive root)
     */
    fun landingInFlight(projectile: Projectile): Vector2? =
        if (projectile.sourceKind != PickupKind.DepthCharge || projectile.gravity <= 0f) null
        else landingInFlight(
            position = projectile.position,
            velocity = projectile.velocity,
            altitude = projectile.altitude,
            verticalVelocity = projectile.verticalVelocity,
            gravity = projectile.gravity
        )

    fun landingInFlight(
        position: Vector2,
        velocity: Vector2,
        altitude: Float,
        verticalVelocity: Float,
        gravity: Float
    ): Vector2 {
        // Uses the projectile's live altitude and vertical speed, so the prediction stays valid
        // mid-flight, not only at launch.
        val time = timeToGround(altitude, verticalVelocity, gravity)
        // Horizontal motion is unaffected by altitude/vertical in this flat model.
        return position + velocity.scaled(time)
    }

    /** Seconds until altitude hits zero (0 if already grounded). */
    fun timeToGround(altitude: Float, verticalVelocity: Float, gravity: Float): Float {
        // Near-zero gravity would divide by almost nothing below. The charge is treated as
        // grounded instead.
        if (gravity <= 0.0001f) return 0f
        // Solve 0 = h + vz·t − ½·g·t²  →  ½·g·t² − vz·t − h = 0, take positive root.
        if (altitude <= 0f && verticalVelocity <= 0f) return 0f
        val discriminant = (verticalVelocity * verticalVelocity) + (2f * gravity * altitude)
        // Only reachable with negative altitude. There the charge never returns to zero, so it
        // counts as already landed.
        if (discriminant < 0f) return 0f
        // Positive root of ½·g·t² − vz·t − h = 0. With h > 0 the square root exceeds |vz|, so the
        // result is positive even when vz is negative.
        return (verticalVelocity + sqrt(discriminant)) / gravity
    }

    /**
     * Evenly-spaced arc samples from the muzzle to the predicted landing, for the
     * cursor preview. Sample `i` (1-based) sits at fraction `i / (count + 1)` of
     * the flight so none sits exactly on the ground.
     */
    fun arcSamples(aim: Throw, count: Int = 7): List<Sample> {
        if (count < 1) return emptyList()
        val total = timeToGround(aim.muzzleAltitude, aim.verticalVelocity, aim.gravity)
        // With count 7 the fractions run 1/8 through 7/8. Neither the muzzle nor the landing point
        // is ever emitted.
        return (1..count).map { i ->
            val t = total * i / (count + 1)
            sampleAlong(
                originPosition = aim.muzzle,
                direction = aim.direction,
                speed = aim.speed,
                altitude0 = aim.muzzleAltitude,
                verticalVelocity = aim.verticalVelocity,
                gravity = aim.gravity,
                t = t
            )
        }
    }

    /**
     * Arc samples for an already-launched charge.
     */
    fun remainingArc(projectile: Projectile, count: Int = 6): List<Sample> {
        // Without gravity there is no landing time, so no arc is produced.
        if (count < 1 || projectile.gravity <= 0f) return emptyList()
        val total = timeToGround(
            projectile.altitude,
            projectile.verticalVelocity,
            projectile.gravity
        )
        // The floor of 1 keeps the sample spacing non-zero for a nearly stopped charge.
        val speed = projectile.velocity.length().coerceAtLeast(1f)
        val direction = projectile.velocity.normalized()
        return (1..count).map { i ->
            val t = total * i / (count + 1)
            sampleAlong(
                originPosition = projectile.position,
                direction = direction,
                speed = speed,
                altitude0 = projectile.altitude,
                verticalVelocity = projectile.verticalVelocity,
                gravity = projectile.gravity,
                t = t
            )
        }
    }

    private fun sampleAlong(
        originPosition: Vector2,
        direction: Vector2,
        speed: Float,
        altitude0: Float,
        verticalVelocity: Float,
        gravity: Float,
        t: Float
    ): Sample {
        // Same height equation as the loft solve. The clamp below keeps samples from drawing under
        // the ground when t rounds past the landing time.
        val altitude = (altitude0 + verticalVelocity * t - 0.5f * gravity * t * t)
        return Sample(originPosition + direction.scaled(speed * t), altitude.coerceAtLeast(0f))
    }

    /**
     * The amount is clamped, so `speed` and `range` never extrapolate past their end values.
     */
    private fun lerp(start: Float, end: Float, amount: Float): Float =
        start + (end - start) * amount.coerceIn(0f, 1f)
}
