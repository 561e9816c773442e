package io.rennetec.render.gpu

import io.rennetec.boats.Boat
import io.rennetec.game.ArenaLayout
import io.rennetec.render.ArenaAtmosphere
import io.rennetec.render.math.Vec3
import io.rennetec.render.water.VortexConfig
import io.rennetec.render.water.WaterConfig
import io.rennetec.render.water.WaterField

class GpuSceneFactory {

    // Premium colour trail: foam and glint materials.
    private class PremiumTrail(val foam: Map<String, String>, val glint: Map<String, String>)

    /**
     * Null means nothing is cached yet, so the first lookup never matches a stale key.
     */
    private var cachedArenaKey: Int? = null
    private var cachedAssets: GpuSceneAssets? = null
    private var cachedWaterField: WaterField? = null
    /**
     * Null until an atmosphere revision is recorded, so the first comparison never counts as
     * unchanged.
     */
    private var cachedAtmosphereRevision: Int? = null
    /**
     * Built once from the theme active at construction; a later theme change is only seen if this
     * field is reassigned.
     */
    private var atmosphere: ArenaAtmosphere = ArenaAtmosphere.from(ArenaLayout.active.theme)
    /**
     * A getter rather than a stored value, so reassigning atmosphere changes the water settings
     * with no second field to keep in step.
     */
    private val water: WaterConfig get() = atmosphere.water
    private val vortex = VortexConfig()

    private var lastSwallowX = 0f
    private var lastSwallowZ = 0f
    /**
     * Starts at the most negative float so that, before any swallow, the time since the last one
     * is huge rather than zero.
     */
    private var lastSwallowTime = -Float.MAX_VALUE
    /**
     * Falls back to the default boat until a player boat is chosen.
     */
    private var playerBoatId: String = Boat.default.id
    /**
     * Empty until seats are assigned; an empty list is a valid state.
     */
    private var seatBoatIds: List<String> = emptyList()

    /**
     * Each instance family gets its own prefix so ids from different families never collide.
     */
    private val rippleIds = InstanceIds("ripple/")
    private val kartIds = InstanceIds("kart/")
    private val hullFoamIds = InstanceIds("hullfoam/")
    private val shieldIds = InstanceIds("shield/")
    private val iceShellIds = InstanceIds("iceshell/")
    private val vortexFoamIds = InstanceIds("vortexfoam/")
    private val mineIds = InstanceIds("mine/")
    private val driftLogIds = InstanceIds("drift-log/")
    private val pickupIds = InstanceIds("pickup/")
    private val projectileIds = InstanceIds("projectile/")
    private val chargeGrenadeIds = InstanceIds("chargegrenade/")
    private val geyserColumnIds = InstanceIds("geyser/")
    private val maceSpikeIds = InstanceIds("macespike/")
    private val invincibleRingIds = InstanceIds("invincible/")
    private val snowIds = InstanceIds("snow/")
    private val sandIds = InstanceIds("sand/")
    private val blastIds = InstanceIds("blast/")
    private val blasts = BlastTracker()

    private val wakeTrails: MutableMap<Int, ArrayDeque<WakeStamp>> = mutableMapOf()
    // Running count of emitted wake stamps.
    private var wakeStamps = 0L
    private var lastWakeTime = 0f
    private val glintIds = InstanceIds("glint/")
    private var glintSlot = 0

    companion object {
        const val ArenaMeshId = "arena/beacon-bay"
        const val VORTEX_SEGMENT = "vortex"
        const val KELVIN_HALF_ANGLE = 0.34f

        /**
         * One 60 Hz tick, about 0.0167 seconds.
         */
        private const val FIXED_STEP_SECONDS = 1f / 60f
        private const val DRIFT_LOG_MESH_LENGTH = 118f
        private const val DRIFT_LOG_MESH_DIAMETER = 34f

        private const val CAMERA_JUMP_FOLLOW = 0.55f

        private const val HULL_WAVE_TILT = 4.4f

        // Impact recoil: pull back and sink.
        private const val IMPACT_RECOIL_BACK = 7.5f
        private const val IMPACT_RECOIL_DOWN = 2.2f

        private const val PI_F = 3.1415927f
        /**
         * Full turn in radians, about 6.2831855.
         */
        private const val TWO_PI = PI_F * 2f

        private const val RIPPLE_SPACING = 360f

        // Geyser column: base height plus pulse.
        private const val GEYSER_COLUMN_BASE = 340f
        private const val GEYSER_COLUMN_PULSE = 260f
        private const val GEYSER_PUFFS = 8
        private const val SNOW_FLAKE_COUNT = 84
        private const val SAND_GRAIN_COUNT = 72

        // A competitor's health, drawn as a small bar above their boat.
        private const val HEALTH_BAR_WIDTH = 110f
        private const val HEALTH_BAR_HEIGHT = 18f
        private const val HEALTH_BAR_INSET = 2.5f
        private const val HEALTH_BAR_LIFT = 86f

        // Invincible aura bubble: size, lift and fade time.
        private const val INVINCIBLE_BUBBLE_XZ = 129.492f
        private const val INVINCIBLE_BUBBLE_Y = 92.399994f
        private const val INVINCIBLE_BUBBLE_LIFT = 26.400002f
        private const val INVINCIBLE_FADE_SEC = 0.18f

        // Mace spikes orbiting the wielder.
        private const val MACE_SPIKE_COUNT = 10
        private const val MACE_ORBIT_RADIUS = 64f
        private const val MACE_SPIN_RAD_PER_SEC = 7.4f
        private val MACE_SPIKE_SCALE = Vec3(0.85f, 0.95f, 0.85f)

        // Wake trail: stamp spacing, lifetime and budget.
        private const val WAKE_STAMP_SPACING = 46f
        private const val WAKE_STAMP_LIFETIME = 1.5f
        /**
         * Upper bound on stamps per trail; at 46 units apart, 19 stamps span about 828 units.
         */
        private const val WAKE_MAX_STAMPS = 19
        /**
         * Treated as a jump rather than travel; at 400 units this is far more than the 46-unit
         * stamp spacing.
         */
        private const val WAKE_TELEPORT_DISTANCE = 400f

        // Material bindings for the wake foam.
        private val WAKE_FOAM_MATERIALS = mapOf("energy" to "dynamic/wake-foam")
        private val NO_MATERIALS = emptyMap<String, String>()

        // Frozen hull materials; the fallback also recolours the dark parts.
        private val FROZEN_HULL_MATERIALS = mapOf("body" to "dynamic/ice-crate")
        private val FALLBACK_FROZEN_MATERIALS = mapOf(
            "body" to "dynamic/ice-crate",
            "dark" to "dynamic/ice-panel",
        )

        // Ice shell around a frozen kart.
        private val ICE_SHELL_MATERIALS = mapOf("body" to "dynamic/ice-shell", "dark" to "dynamic/ice-shell")
        // Knocked-out hull: one wreck tint for both body and dark parts.
        private val WRECK_MATERIALS = mapOf("body" to "dynamic/hull-wreck", "dark" to "dynamic/hull-wreck")

        // Premium colour trails (Gold, Violet).
        private val GOLD_TRAIL = PremiumTrail(
            foam = mapOf("energy" to "dynamic/premium-wake-gold"),
            glint = mapOf("energy" to "dynamic/premium-glint-gold"),
        )
        private val VIOLET_TRAIL = PremiumTrail(
            foam = mapOf("energy" to "dynamic/premium-wake-violet"),
            glint = mapOf("energy" to "dynamic/premium-glint-violet"),
        )

        /**
         * Multiplier, so premium wakes come out 15% larger than plain ones.
         */
        private const val PREMIUM_WAKE_BOOST = 1.15f

        // Blast effects.
        private const val MAX_BLAST_INSTANCES = 180
        /**
         * Blasts nearer than this distance use the reduced detail factor of 0.7.
         */
        private const val CLOSE_BLAST_DISTANCE = 320f
        private const val CLOSE_BLAST_DETAIL = 0.7f
        private const val NEAR_CAMERA_FADE = 70f

        // Blast materials per layer.
        private val BLAST_FLASH_MATERIALS = mapOf("energy" to "dynamic/blast-flash")
        private val BLAST_SHOCK_MATERIALS = mapOf("energy" to "dynamic/blast-shock")
        private val BLAST_CORE_MATERIALS = mapOf("energy" to "dynamic/blast-core")
        private val BLAST_FIRE_MATERIALS = mapOf("energy" to "dynamic/blast-fire")
        private val BLAST_EMBER_MATERIALS = mapOf("energy" to "dynamic/blast-ember")
        private val BLAST_SMOKE_MATERIALS = mapOf("energy" to "dynamic/blast-smoke")
        private val BLAST_PLUME_MATERIALS = mapOf("energy" to "dynamic/blast-plume")
        private val BLAST_DEBRIS_MATERIALS = mapOf("energy" to "dynamic/blast-debris")
        private val BLAST_SPARK_MATERIALS = mapOf("energy" to "dynamic/effect-orange")
        private val BLAST_WATER_MATERIALS = mapOf("energy" to "dynamic/spray")

        // Wreck opacity range and sink depth.
        private const val WRECK_OPACITY_START = 0.85f
        /**
         * Opacity falls from 0.85 to 0.35, a drop of 0.5 over the wreck's fade.
         */
        private const val WRECK_OPACITY_END = 0.35f
        private const val WRECK_SINK = 6f

        // Accent material per boat.
        private val BOAT_ACCENT_MATERIALS: Map<Boat, String> =
            Boat.entries.associateWith { "dynamic/boat-accent-${it.id}" }
    }
}
