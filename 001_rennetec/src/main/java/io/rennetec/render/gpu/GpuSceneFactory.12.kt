package io.rennetec.render.gpu

import io.rennetec.game.Vector2

class GpuSceneFactory {

    /**
     * Keys for looking up scene models; every id shares the "model/" prefix, so a new entry needs
     * that prefix to sit with the rest.
     */
    private object ModelIds {
        const val Arena = "model/arena"
        /**
         * Stands in for the kart model wherever a specific kart model is not used.
         */
        const val KartFallback = "model/kart-fallback"
        const val Projectile = "model/projectile"
        const val Grenade = "model/grenade"
        /**
         * Kept apart from Grenade, so the marker has a model of its own rather than reusing the
         * grenade one.
         */
        const val GrenadeMarker = "model/grenade-marker"
        const val Snowball = "model/snowball"
        const val MaceSpike = "model/mace-spike"
        const val Mine = "model/mine"
        const val BoostPickup = "model/pickup-boost"
        const val RapidPickup = "model/pickup-rapid"
        const val Effect = "model/effect"
        const val EffectMuzzle = "model/effect-muzzle"
        const val EffectImpact = "model/effect-impact"
        const val EffectExplosion = "model/effect-explosion"
        const val EffectSparkle = "model/effect-sparkle"
        const val EffectSpray = "model/effect-spray"
        const val GeyserColumn = "model/geyser-column"
        const val GeyserVent = "model/geyser-vent"
        const val Wake = "model/wake"
        const val Ripple = "model/ripple"
        const val Displacement = "model/displacement"
        const val HealthBar = "model/health-bar"
        const val EffectShield = "model/effect-shield"
        const val EffectRespawn = "model/effect-respawn"
        const val InvincibleBubble = "model/invincible-bubble"
        const val DriftLog = "model/drift-log"
        const val BlastBall = "model/blast-ball"
        const val BlastRing = "model/blast-ring"
        const val BlastChunk = "model/blast-chunk"
    }

    // Pairs a foam material with a glint material for the premium trail.
    private class PremiumTrail(
        val foam: Map<String, String>,
        val glint: Map<String, String>,
    )

    // Names of the material slots on the models.
    private object Slots {
        /**
         * Slot names are matched as plain strings, so renaming one here must match the slot name
         * on the model.
         */
        const val Body = "body"
        const val Trim = "trim"
        const val Dark = "dark"
        const val Hub = "hub"
        const val Accent = "accent"
        const val Energy = "energy"
        const val Hazard = "hazard"
        /**
         * Shadow sits beside the colour slots, so it is filled the same way as they are.
         */
        const val Shadow = "shadow"
    }

    // A wake stamp: its position and angle, when it was born, its strength and a serial.
    private class WakeStamp(
        val instanceId: String,
        val position: Vector2,
        val angle: Float,
        val birth: Float,
        val strength: Float,
        val serial: Long = 0L,
    )

}
