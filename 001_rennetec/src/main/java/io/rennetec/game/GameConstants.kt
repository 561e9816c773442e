package io.rennetec.game

/**
 * Tunables that define the arcade handling and pacing for Brawl Karts.
 */
object GameConstants {
    /** Scale from design coordinates to world coordinates. */
    const val ARENA_DESIGN_SCALE: Float = 1.0666667f

    /**
     * This is the 5400x3600 design battlefield times ARENA_DESIGN_SCALE. For example, 5400 *
     * 1.0666667 ≈ 5760.
     */
    const val ARENA_WIDTH: Float = 5760f
    const val ARENA_HEIGHT: Float = 3840f

    // Physics tuning
    const val KART_RADIUS = 28f
    /** Rendered chassis scale relative to the colliding hull. */
    const val KART_RENDER_SCALE   = 1.1f
    const val KART_MAX_SPEED = 530f
    const val KART_REVERSE_SPEED = 185f
    const val KART_ACCELERATION = 940f
    const val KART_REVERSE_ACCELERATION = 560f
    const val KART_BRAKE_FORCE = 820f
    const val KART_ROLLING_DRAG = 132f
    const val KART_LATERAL_GRIP = 5.6f
    const val KART_DRIFT_GRIP = 1.9f
    const val KART_TURN_SPEED = 3.35f
    const val KART_STEER_RESPONSE = 4.6f
    const val KART_DRIFT_MIN_SPEED = 150f
    const val KART_DRIFT_BOOST_MIN_CHARGE = 0.38f
    /**
     * The boost cap sits above KART_MAX_SPEED (650 vs 530), so a boost is the only way to go past
     * normal top speed.
     */
    const val KART_BOOST_MAX_SPEED = 650f
    const val KART_BOOST_ACCELERATION = 700f
    const val KART_WALL_RESTITUTION = 0.28f
    const val KART_COLLISION_RESTITUTION = 0.34f
    const val KART_GRAVITY          = 1850f
    const val RAMP_LAUNCH_GAIN      = 1.55f
    const val RAMP_MAX_LAUNCH       = 420f
    const val RAMP_MIN_CLIMB_SPEED  = 60f
    const val RAMP_DEFAULT_RISE     = 120f
    /**
     * A landing keeps 88% of the planar speed. For example, 500 becomes 440.
     */
    const val KART_LANDING_SPEED_KEEP = 0.88f
    const val KART_HARD_LANDING_SPEED = 620f
    // Open-ocean hazards
    /** Default whirlpool radius. */
    const val WHIRLPOOL_DEFAULT_RADIUS = 420f
    /** Default whirlpool inner core radius. */
    const val WHIRLPOOL_DEFAULT_CORE_RADIUS = 90f
    /** Default inward pull of a whirlpool. */
    const val WHIRLPOOL_DEFAULT_PULL        = 980f
    /** Default tangential swirl of a whirlpool. */
    const val WHIRLPOOL_DEFAULT_SWIRL       = 380f
    /** Yaw spin rate of the whirlpool. */
    const val WHIRLPOOL_YAW_RATE = 2.7f
    /** Maximum depth charge charge-up time in seconds. */
    const val DEPTH_CHARGE_MAX_CHARGE_SEC = 0.9f
    /** Minimum depth charge speed. */
    const val DEPTH_CHARGE_MIN_SPEED      = 1152f
    /** Maximum depth charge speed. */
    const val DEPTH_CHARGE_SPEED          = 1664f
    /** Minimum depth charge range. */
    const val DEPTH_CHARGE_MIN_RANGE      = 400f
    /** Maximum depth charge range. */
    const val DEPTH_CHARGE_RANGE          = 1280f
    /**
     * This gap is added in front of the muzzle so a depth charge does not start inside its own
     * kart.
     */
    const val DEPTH_CHARGE_MUZZLE_GAP     = 12f
    const val LOB_GRAVITY                 = 1150f
    /** Default surface-current strength. */
    const val CURRENT_DEFAULT_STRENGTH = 380f
    /** Default geyser radius. */
    const val GEYSER_DEFAULT_RADIUS = 130f
    /** Geyser eruption cycle length. */
    const val GEYSER_DEFAULT_PERIOD = 5.5f
    /** Geyser active window inside the cycle. */
    const val GEYSER_DEFAULT_ACTIVE = 1.4f
    const val GEYSER_VISUAL_SIMMER = 0.68f
    /** Geyser vertical launch velocity. */
    const val GEYSER_DEFAULT_LAUNCH = 380f
    /** Peak altitude during a geyser hold. */
    const val GEYSER_HOLD_ALTITUDE = 96f
    /** Shallow zone speed multiplier. */
    const val SHALLOW_DEFAULT_SPEED_SCALE = 0.62f
    /** Shallow zone grip multiplier. */
    const val SHALLOW_DEFAULT_GRIP_SCALE  = 0.55f
    // Drift logs
    /** Speed multiplier while slowed by a log. */
    const val DRIFT_LOG_SPEED_SCALE = 0.52f
    /** Slow duration after touching a log. */
    const val DRIFT_LOG_SLOW_SEC = 1.25f
    /** Altitude clearance over a drift log. */
    const val DRIFT_LOG_JUMP_CLEARANCE = 22f

    // Projectile
    const val PROJECTILE_SPEED = 1350f
    const val PROJECTILE_RADIUS = 6f
    /** Collision radius of rockets. */
    const val ROCKET_COLLISION_RADIUS = 11f
    const val PROJECTILE_DAMAGE = 9
    const val PROJECTILE_KNOCKBACK = 55f

    // Combat cadence
    const val FIRE_COOLDOWN_SEC = 0.115f
    const val PROJECTILE_LIFETIME_SEC = 1.75f
    const val RAPID_FIRE_AMMO = 18
    const val NET_GUN_AMMO = 1

    // Match / life modes
    const val MAX_HEALTH = 100
    const val RESPAWN_SEC = 3f
    const val SPAWN_PROTECTION_SEC = 1.35f
    const val OPENING_COUNTDOWN_SEC = 3f

    /**
     * Overtime adds 30 s after the 180 s regulation period.
     */
    const val MATCH_DURATION_SEC = 180f
    const val OVERTIME_DURATION_SEC = 30f
    const val SCORE_TO_WIN = 25
    const val BOT_COUNT = 5
    const val PICKUP_COUNT = 15

    // Tropical Forest specific tuning
    const val TROPICAL_FOREST_PICKUP_COUNT = 8

    /**
     * The chassis half-extents describe a rectangle. Its corner distance is sqrt(59.4² + 30.8²) ≈
     * 66.9, which stays just inside KART_COMPOUND_BROAD_RADIUS.
     */
    const val KART_CHASSIS_HALF_FORWARD = 59.4f
    const val KART_CHASSIS_HALF_LATERAL = 30.800001f
    /**
     * This radius must stay at or above the chassis corner distance, or the broad test would skip
     * contacts the chassis test would find.
     */
    const val KART_COMPOUND_BROAD_RADIUS = 67.1f
    const val PICKUP_HALF_EXTENT = 31.5f
    const val PICKUP_ROTATING_BOUND_RADIUS = 43f
    const val PICKUP_TOUCH_FORGIVENESS = 2f

    // Visual anchors in battlefield coordinates.
    const val MUZZLE_ALTITUDE = 26f
    const val KART_HIT_ALTITUDE = 46f

    /**
     * Scales coordinates authored in the 5400x3600 design battlefield into the
     * current world battlefield.
     */
    fun designToWorld(value: Float): Float = value * ARENA_DESIGN_SCALE

    /**
     * Both axes use the same scale factor, so design-space distances and angles keep their
     * proportions in the world.
     */
    fun designToWorld(x: Float, z: Float): Vector2 = Vector2(designToWorld(x), designToWorld(z))
}
