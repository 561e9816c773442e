package io.rennetec.render.gpu

import io.rennetec.boats.Boat
import io.rennetec.game.ArenaLayout
import io.rennetec.game.ArenaTheme
import io.rennetec.game.Kart
import io.rennetec.game.Vector2
import io.rennetec.render.Camera3D
import io.rennetec.render.math.Vec3
import kotlin.collections.ArrayDeque
import kotlin.math.cos
import kotlin.math.sin

class GpuSceneFactory {
    private val hullFoamIds = InstanceIds("hullfoam/")
    private val maceSpikeIds = InstanceIds("macespike/")
    private val invincibleRingIds = InstanceIds("invincible/")
    private val snowIds = InstanceIds("snow/")
    private val sandIds = InstanceIds("sand/")

    /**
     * Snowfall for arctic arenas - a local 3D blizzard rather than a screen
     * overlay. Three depth layers of flakes follow the camera, wrapping inside a
     * volume around the eye, drawn with the `ice-trim` energy material.
     */
    private fun addArcticSnowfall(
        instances: MutableList<SceneInstance>,
        camera: Camera3D,
        renderTime: Float,
    ) {
        if (ArenaLayout.active.theme.dressing != ArenaTheme.Dressing.Arctic) return
        val eye = camera.eye
        val flakesPerLayer = 28
        for (index in 0 until flakesPerLayer * 3) {
            val layer = index % 3
            val volume = when (layer) { 0 -> 240f; 1 -> 640f; else -> 1180f }
            val cloud = volume * 1.15f
            // Stable per-flake seeds without stored RNG state.
            val seed = index * 1103515245 + 12345
            // Three separate 10-bit fields of the same seed give independent-looking 0..1 offsets
            // per axis.
            val rx = ((seed ushr 3) and 0x3FF) / 1023f
            val ry = ((seed ushr 13) and 0x3FF) / 1023f
            val rz = ((seed ushr 23) and 0x3FF) / 1023f
            // Fall speed varies from 78 to 109 by the low 5 seed bits.
            val fall = 78f + (seed and 0x1F)
            val drift = 22f + ((seed ushr 5) and 0x1B)
            val x = wrapAround(eye.x + (rx - 0.5f) * volume * 2f + renderTime * drift, eye.x, volume)
            // Flakes fall with time and wrap vertically within half the cloud height of the eye,
            // so the snow never runs out.
            val y = wrapAround(
                eye.y + cloud * 0.55f - renderTime * fall - ry * cloud,
                eye.y,
                cloud * 0.5f,
            )
            val z = wrapAround(eye.z + (rz - 0.5f) * volume * 2f + renderTime * drift * 0.35f, eye.z, volume)
            // seed % 5 can be negative when the seed overflowed, so near-layer flake sizes range
            // from 2.4 to 10.4.
            val size = when (layer) { 0 -> 6.4f + (seed % 5); 1 -> 4.2f; else -> 2.6f }
            val tilt = renderTime * 0.7f + index * 0.13f
            val transform = Transform3D(
                position = Vec3(x, y, z),
                rotation = Vec3(tilt, renderTime * 1.1f, 0.2f),
                scale = Vec3(size, size * 1.35f, size),
            )
            instances += SceneInstance(
                id = snowIds.get(index),
                kind = InstanceKind.Effect,
                mesh = "model/effect-sparkle",
                transform = transform,
                nextTransform = transform,
                alpha = 1f,
                materials = mapOf("energy" to "dynamic/ice-trim"),
                opacity = when (layer) { 0 -> 0.58f; 1 -> 0.36f; else -> 0.18f },
            )
        }
    }

    /**
     * Drifting sand for desert arenas: a windblown dust layer that follows the
     * camera eye, wrapping inside a volume around it.
     */
    private fun addDesertSand(
        instances: MutableList<SceneInstance>,
        camera: Camera3D,
        renderTime: Float,
    ) {
        if (ArenaLayout.active.theme.dressing != ArenaTheme.Dressing.Desert) return
        val eye = camera.eye
        val motesPerLayer = 24
        for (index in 0 until motesPerLayer * 3) {
            val layer = index % 3
            val volume = when (layer) { 0 -> 220f; 1 -> 580f; else -> 1040f }
            val cloud = volume * 0.55f
            val seed = index * 1103515245 + 54321
            val rx = ((seed ushr 3) and 0x3FF) / 1023f
            val ry = ((seed ushr 13) and 0x3FF) / 1023f
            val rz = ((seed ushr 23) and 0x3FF) / 1023f
            val gust = 96f + (seed and 0x1F)
            val rise = 10f + ((seed ushr 7) and 0x24)
            val x = wrapAround(eye.x + (rx - 0.5f) * volume * 2f + renderTime * gust, eye.x, volume)
            val y = wrapAround(
                eye.y * 0.28f + rise + ry * 18f + sin(renderTime * 0.55f + index) * 5f,
                eye.y * 0.42f,
                cloud * 0.45f,
            )
            val z = wrapAround(
                eye.z + (rz - 0.5f) * volume * 2f + renderTime * gust * 0.18f,
                eye.z,
                volume,
            )
            // seed % 4 can be negative for overflowed seeds, giving 2.8 to 8.8.
            val size = when (layer) { 0 -> 5.8f + (seed % 4); 1 -> 3.6f; else -> 2.2f }
            val transform = Transform3D(
                position = Vec3(x, y, z),
                rotation = Vec3(0.15f, renderTime * 0.4f + index * 0.09f, 0.08f),
                scale = Vec3(size * 2.4f, size * 0.42f, size),
            )
            instances += SceneInstance(
                id = sandIds.get(index),
                kind = InstanceKind.Effect,
                mesh = "model/effect-sparkle",
                transform = transform,
                nextTransform = transform,
                alpha = 1f,
                materials = mapOf("energy" to "dynamic/sand-dust"),
                opacity = when (layer) { 0 -> 0.28f; 1 -> 0.16f; else -> 0.08f },
            )
        }
    }

    /** Wraps [value] into [center ± half] so particles stream across the camera's volume. */
    private fun wrapAround(value: Float, center: Float, half: Float): Float {
        val span = half * 2f
        // A span of 1 or less would divide by a near-zero width, so the particle is pinned to the
        // center instead.
        if (span <= 1f) return center
        // Maps value to a fraction of the span; floor keeps only the fractional part, so values
        // far outside the volume land back inside. For example, center 0, half 100, value 250
        // gives t 1.75, then 0.75, and the result is 50.
        var t = (value - (center - half)) / span
        t -= kotlin.math.floor(t)
        // Guards the rare float case where subtracting floor leaves a tiny negative remainder.
        if (t < 0f) t += 1f
        return center - half + t * span
    }

    /**
     * While a kart's [Kart.spikyTimer] is live, a ring of spikes orbits around
     * its hull, drawn with the mine hazard material.
     */
    private fun addSpikyMace(
        instances: MutableList<SceneInstance>,
        kart: Kart,
        alpha: Float,
        renderTime: Float,
    ) {
        if (kart.spikyTimer <= 0f) return
        val spikeCount = 10
        val orbitRadius = 64f
        val angle = renderTime * 7.4f
        // Spikes ride the same height the kart sees: ground plus water swell plus altitude, lifted
        // 28 units.
        val bobbing = ArenaLayout.surfaceHeightAt(kart.position) +
            waterHeightAt(kart.position, renderTime) +
            kart.altitude + 28f
        val previousBobbing = ArenaLayout.surfaceHeightAt(kart.previousPosition) +
            waterHeightAt(kart.previousPosition, renderTime) +
            kart.previousAltitude + 28f
        for (spike in 0 until spikeCount) {
            val spikeAngle = angle + spike * (Math.PI.toFloat() * 2f) / spikeCount
            // The previous angle trails by 0.12333334 radians of spin, so interpolating from
            // transform to nextTransform shows the orbit turning.
            val previousAngle = angle - 0.12333334f + spike * (Math.PI.toFloat() * 2f) / spikeCount
            instances += SceneInstance(
                id = maceSpikeIds.get(kart.id * spikeCount + spike),
                kind = InstanceKind.Effect,
                mesh = "model/mace-spike",
                transform = spikyMacePose(
                    radius = orbitRadius,
                    px = kart.previousPosition.x,
                    pz = kart.previousPosition.y,
                    yaw = previousAngle,
                    y = previousBobbing,
                ),
                nextTransform = spikyMacePose(
                    radius = orbitRadius,
                    px = kart.position.x,
                    pz = kart.position.y,
                    yaw = spikeAngle,
                    y = bobbing,
                ),
                alpha = alpha,
                materials = mapOf("hazard" to "dynamic/mine-hazard"),
                opacity = 1f,
            )
        }
    }

    /**
     * While [Kart.invulnerabilityTimer] runs, an energy bubble surrounds the kart,
     * fading out over the timer's last 0.18 seconds.
     */
    private fun addInvincibleShield(
        instances: MutableList<SceneInstance>,
        kart: Kart,
        alpha: Float,
        renderTime: Float,
    ) {
        if (kart.invulnerabilityTimer <= 0f) return
        // Linear fade over the last 0.18 seconds; for example, 0.09 seconds left gives opacity
        // 0.5.
        val fade = if (kart.invulnerabilityTimer < 0.18f) {
            (kart.invulnerabilityTimer / 0.18f).coerceIn(0f, 1f)
        } else {
            1f
        }
        instances += SceneInstance(
            id = invincibleRingIds.get(kart.id),
            kind = InstanceKind.Effect,
            mesh = "model/invincible-bubble",
            transform = bubbleAt(
                renderTime = renderTime,
                xz = 129.492f,
                y = 92.399994f,
                position = kart.previousPosition,
                altitude = kart.previousAltitude,
            ),
            nextTransform = bubbleAt(
                renderTime = renderTime,
                xz = 129.492f,
                y = 92.399994f,
                position = kart.position,
                altitude = kart.altitude,
            ),
            alpha = alpha,
            materials = mapOf("energy" to "dynamic/invincible-glow"),
            opacity = fade,
        )
    }

    /**
     * Hull displacement foam around a kart: the pose gets a settle factor that
     * shrinks with speed and a slow breathing pulse, and the foam fades slightly
     * as the kart speeds up.
     */
    private fun displacementInstance(
        kart: Kart,
        alpha: Float,
        renderTime: Float,
    ): SceneInstance {
        // At full speed the foam pose settles to 0.65; at rest it stays at 1.
        val flatten = 1f - kart.speedRatio * 0.35f
        // The per-kart phase offset keeps karts from breathing in unison.
        val breathing = 1f + sin(renderTime * 2.1f + kart.id * 1.7f) * 0.05f
        return SceneInstance(
            id = hullFoamIds.get(kart.id),
            kind = InstanceKind.Effect,
            mesh = "model/displacement",
            transform = displacementFlat(
                renderTime = renderTime,
                settle = flatten,
                breathe = breathing,
                position = kart.previousPosition,
                angle = kart.previousAngle,
            ),
            nextTransform = displacementFlat(
                renderTime = renderTime,
                settle = flatten,
                breathe = breathing,
                position = kart.position,
                angle = kart.angle,
            ),
            alpha = alpha,
            materials = mapOf("energy" to "dynamic/ripple-foam"),
            opacity = 0.32f - kart.speedRatio * 0.08f,
        )
    }

    /** Wake material overrides for a premium boat: foam for the trail, glint for the sparkle motes. */
    private class PremiumTrail(
        val foam: Map<String, String>,
        val glint: Map<String, String>,
    )

    /**
     * Trails are keyed by kart id and are never removed here, so a returning id picks up its old
     * trail.
     */
    private val wakeTrails = mutableMapOf<Int, ArrayDeque<WakeStamp>>()
    private var wakeStamps = 0L
    private val glintIds = InstanceIds("glint/")
    private var glintSlot = 0

    /**
     * Foam stamps left behind a kart while it moves fast enough; each stamp fades
     * out over 1.5 seconds and at most 19 are kept per kart.
     */
    private fun addWakeTrail(
        instances: MutableList<SceneInstance>,
        kart: Kart,
        renderTime: Float,
    ) {
        val trail = wakeTrails.getOrPut(kart.id) { ArrayDeque() }
        val rear = kart.position.minus(Vector2.fromAngle(kart.angle).scaled(59.4f))
        val last = trail.lastOrNull()
        // With no previous stamp the distance counts as infinite, which clears an already empty
        // trail and is harmless.
        if ((last?.position?.distanceTo(rear) ?: Float.MAX_VALUE) > 400f) {
            // A large jump drops the stale trail.
            trail.clear()
        }
        // A new stamp needs enough speed and enough distance from the last stamp.
        if (kart.speedRatio >= 0.12f && (trail.lastOrNull()?.position?.distanceTo(rear) ?: Float.MAX_VALUE) >= 46f) {
            trail.addLast(
                WakeStamp("wake/${kart.id}/${wakeStamps++}", rear.copy(), kart.angle,
                    renderTime, ((kart.speedRatio - 0.12f) / 0.88f).coerceIn(0f, 1f) + kart.boostAmount * 0.3f,
                    serial = (trail.lastOrNull()?.serial ?: -1L) + 1L),
            )
        }
        // Expiry runs after the new stamp is added, so a trail never exceeds 19 stamps even on the
        // frame a stamp is pushed. Stamps are appended in birth order, so only the front can be
        // too old.
        while (trail.isNotEmpty() && (renderTime - trail.first().birth > 1.5f || trail.size > 19)) {
            trail.removeFirst()
        }
        val premium = premiumTrail(boatFor(kart))
        for (stamp in trail) {
            val age = ((renderTime - stamp.birth) / 1.5f).coerceIn(0f, 1f)
            // Quadratic fade drops faster early; at half age the stamp is at 0.25.
            val fade = (1f - age) * (1f - age)
            // Foam spreads wider with age and with stamp strength.
            val spread = (0.9f + age * 0.85f) * (0.7f + stamp.strength * 0.45f)
            val surface = ArenaLayout.surfaceHeightAt(stamp.position) + waterHeightAt(stamp.position, renderTime)
            val pose = Transform3D(
                position = Vec3(stamp.position.x, surface + 1.6f, stamp.position.y),
                rotation = Vec3(0f, -stamp.angle, 0f),
                scale = Vec3(0.75f + stamp.strength * 0.35f, 1f, spread).times(1.1f),
            )
            instances += SceneInstance(
                id = stamp.instanceId,
                kind = InstanceKind.Effect,
                mesh = "model/wake",
                transform = pose,
                nextTransform = pose,
                alpha = 1f,
                materials = premium?.foam ?: WAKE_FOAM_MATERIALS,
                opacity = fade * (0.46f + stamp.strength * 0.34f) * if (premium != null) 1.15f else 1f,
                effectStrength = age,
            )
            // Only every other stamp gets a glint, which halves the premium mote count.
            if (premium != null && stamp.serial % 2L == 0L) {
                addPremiumGlint(instances, stamp, kart.id, age, fade, spread, surface, renderTime, premium)
            }
        }
    }

    /** The Imperial Tide gets the violet trail, other premium boats the gold one, the rest none. */
    private fun premiumTrail(boat: Boat): PremiumTrail? = when {
        // Checked before the premium flag, so the Imperial Tide always gets violet even if it is
        // premium.
        boat == Boat.ImperialTide -> VIOLET_TRAIL
        boat.premium -> GOLD_TRAIL
        else -> null
    }

    /** One twinkling glint mote beside a wake stamp, seeded by the stamp's serial and the kart id. */
    private fun addPremiumGlint(
        instances: MutableList<SceneInstance>,
        stamp: WakeStamp,
        kartId: Int,
        age: Float,
        fade: Float,
        spread: Float,
        waterY: Float,
        renderTime: Float,
        signature: PremiumTrail,
    ) {
        val seed = stamp.serial.toInt() * 31 + kartId
        val twinkle = 0.55f + 0.45f * sin(renderTime * 11f + seed * 1.7f)
        val alpha = fade * twinkle * 0.95f
        // Nearly invisible glints are skipped before any instance or id is used.
        if (alpha < 0.02f) return
        // Offsets the mote sideways across the wake, up to 30 units times spread on either side of
        // the stamp.
        val across = (BlastChoreography.hash01(seed, 7) - 0.5f) * 2f * 30f * spread
        // This is the perpendicular to the stamp heading in the x/z plane, matching the -angle yaw
        // used for the foam pose.
        val x = stamp.position.x - sin(stamp.angle) * across
        val z = stamp.position.y + cos(stamp.angle) * across
        val bright = (1f - age * 0.4f) * (0.8f + twinkle * 0.4f)
        val pose = Transform3D(
            position = Vec3(x, waterY + 5f + age * 16f, z),
            rotation = Vec3(0f, renderTime * 2f + seed, 0f),
            scale = Vec3(7f * bright, 16f * bright, 7f * bright),
        )
        // Glint ids come from a counter that keeps rising across frames and karts, so one glint's
        // id changes from frame to frame.
        instances += SceneInstance(
            id = glintIds.get(glintSlot++),
            kind = InstanceKind.Effect,
            mesh = "model/effect",
            transform = pose,
            nextTransform = pose,
            alpha = 1f,
            materials = signature.glint,
            opacity = alpha,
        )
    }

}
