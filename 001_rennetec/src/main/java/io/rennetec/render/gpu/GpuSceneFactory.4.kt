package io.rennetec.render.gpu

import io.rennetec.game.ArenaLayout
import io.rennetec.game.Kart
import io.rennetec.game.Vector2
import io.rennetec.render.math.Vec3
import io.rennetec.render.water.WaterField
import io.rennetec.render.water.WaterSlope
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

class GpuSceneFactory {
    private var cachedWaterField: WaterField? = null
    private val rippleIds = InstanceIds("ripple/")
    private val vortexFoamIds = InstanceIds("vortexfoam/")
    private val driftLogIds = InstanceIds("drift-log/")
    private val geyserColumnIds = InstanceIds("geyser/")

    /**
     * Tilts the chassis to the ground slope under it, with yaw always -angle. A flat gradient
     * returns yaw only and skips the trig.
     */
    private fun chassisRotation(position: Vector2, angle: Float): Vec3 {
        val g = ArenaLayout.surfaceGradientAt(position)
        if (g.x == 0f && g.y == 0f) return Vec3(0f, -angle, 0f)
        val f = Vec3(cos(angle), 0f, sin(angle))
        // side is the slope across the heading and forward the slope along it; atan turns each
        // into an angle, so a slope of 1 gives π/4 (45°).
        val side = g.y * f.x - g.x * f.z
        val forward = g.y * f.z + g.x * f.x
        return Vec3(-atan(side), -angle, atan(forward))
    }

    private fun hullMotion(kart: Kart, base: Vec3, time: Float, onWater: Boolean): Vec3 {
        // Yaw rate per second, taken over one 60 Hz frame.
        val angularVelocity = normalizedAngleDelta(kart.angle - kart.previousAngle) / 0.016666668f
        // The clamp caps the turn's bank even when the heading jumps in one frame.
        val turn = (angularVelocity * 0.17f).coerceIn(-0.32f, 0.32f)
        val bank = turn * kart.speedRatio + kart.driftAmount * kart.driftDirection * 0.30f
        val pitch = kart.speedRatio * 0.085f + kart.boostAmount * 0.055f - kart.impactAmount * 0.16f
        val calm = 1f - kart.speedRatio * 0.75f
        val wave = time * 2.1f + kart.id * 1.7f
        val influence = if (onWater) ArenaLayout.whirlpools.maxByOrNull { it.influenceAt(kart.position) } else null
        val suction = influence?.influenceAt(kart.position) ?: 0f
        // Suction up to 0.05 is treated as none, so faint pull at a pool's edge adds no spin or
        // pitch.
        val whirlpool = (suction - 0.05f).coerceAtLeast(0f)
        val direction = if (influence?.clockwise == true) 1f else -1f
        val spin = whirlpool * 0.52f * direction
        // inward is the component of the pull along the kart's heading: positive when facing the
        // centre and negative when facing away.
        val inward = if (influence != null && whirlpool > 0f) {
            val toCenter = Vector2(influence.centerX - kart.position.x, influence.centerZ - kart.position.y)
            // The floor of 1 keeps the division finite when the kart sits on the centre.
            val distance = toCenter.length().coerceAtLeast(1f)
            val forward = cos(kart.angle) * toCenter.x + sin(kart.angle) * toCenter.y
            whirlpool * 0.24f * (forward / distance)
        } else 0f
        val following = if (onWater) {
            val slope = waterSlopeAt(kart.position, time)
            val forwardX = cos(kart.angle)
            val forwardZ = sin(kart.angle)
            val pitchAlongMotion = slope.alongX * forwardX + slope.alongZ * forwardZ
            val rollAlongMotion = slope.alongX * -forwardZ + slope.alongZ * forwardX
            // Faster karts follow the waves less. At full speedRatio (1) the scale is 4.4 × 0.78 =
            // 3.432.
            val scale = 4.4f * (1f - kart.speedRatio * 0.22f)
            Vec3(rollAlongMotion * scale, 0f, -pitchAlongMotion * scale)
        } else Vec3.ZERO
        return Vec3(
            base.x + bank + following.x + spin + sin(wave * 0.83f) * 0.035f * calm,
            base.y,
            base.z + pitch + following.z + inward + sin(wave) * 0.028f * calm
        )
    }

    private fun waterSlopeAt(position: Vector2, time: Float): WaterSlope {
        // Until a water field is cached, the water counts as flat.
        val field = cachedWaterField ?: return WaterSlope(0f, 0f)
        return water.slopeAt(position.x, position.y, time, field.energyAt(position.x, position.y))
    }

    /**
     * Kotlin % keeps the sign of the dividend, so the remainder lies in (-2π, 2π) and is then
     * folded into [-π, π]. For example, 6.0 becomes 6.0 - 6.283 = -0.283, so a wrap across ±π does
     * not read as a near-full turn.
     */
    private fun normalizedAngleDelta(value: Float): Float {
        val tau = PI.toFloat() * 2f
        var angle = value % tau
        if (angle > PI.toFloat()) angle -= tau
        if (angle < -PI.toFloat()) angle += tau
        return angle
    }

    /**
     * Covers a 7×7 block of 360-unit tiles around the focus tile. Each tile can give one ripple,
     * and only tiles whose ripple lands on a Road cell emit one.
     */
    private fun addWaterRipples(instances: MutableList<SceneInstance>, focus: Vector2, time: Float) {
        val minX = floor(focus.x / 360f).toInt()
        val minY = floor(focus.y / 360f).toInt()
        var index = 0
        for (x in minX-3..minX+3) for (y in minY-3..minY+3) {
            // Per-tile hash seeds the ripple's phase, drift offset, scale and yaw.
            val seed = x * 73856093 xor y * 19349663
            // age loops through [0, 1) on its own per-tile offset, so ripples do not restart
            // together.
            val age = (time * 0.085f + ((seed ushr 6) and 1023).toFloat()/1023f) % 1f
            // The ±32 jitter, taken from 6 bits (0..63 minus 32), keeps the ripples off a regular
            // grid.
            val px = x * 360f + age * 360f*0.93f + (((seed ushr 17) and 63) - 32)
            val py = y * 360f + age * 360f*0.37f + (((seed ushr 23) and 63) - 32)
            // Cells are 60 units, so ArenaLayout.cellKinds is indexed [column][row] from px/60 and
            // py/60.
            if ((px/60f).toInt() !in 0 until ArenaLayout.COLS || (py/60f).toInt() !in 0 until ArenaLayout.ROWS || ArenaLayout.cellKinds[(px/60f).toInt()][(py/60f).toInt()] != ArenaLayout.CellKind.Road) continue
            // fade is 0 at age 0 and 1 and peaks at 0.5, which hides the jump when age wraps.
            val fade = sin(age*PI.toFloat())
            val scale = 0.55f + ((seed ushr 11) and 31)/31f * 0.7f
            val p = Vector2(px, py); val surface = ArenaLayout.surfaceHeightAt(p) + waterHeightAt(p, time) + 2.2f
            val t = Transform3D(Vec3(px, surface, py), Vec3(0f, ((seed ushr 3) and 31)/31f*0.5f-0.25f, 0f), Vec3(scale, 1f, scale*(0.80f+sin(time*1.4f+(seed and 15))*0.12f)))
            // index only advances for emitted ripples, so ripple ids stay dense from 0.
            instances += SceneInstance(
                id = rippleIds.get(index++), kind = InstanceKind.Effect,
                modelId = "model/ripple", localTransform = t, worldTransform = t,
                roughness = 1f, materialOverrides = mapOf("energy" to "dynamic/ripple-foam"),
                opacity = fade * 0.82f,
            )
        }
    }

    private fun addWhirlpoolSpray(instances: MutableList<SceneInstance>, time: Float) {
        // i runs across all pools, so the foam ids depend on pool order. Each pool adds 4 rings ×
        // 7 spokes = 28 instances.
        var i = 0
        for (pool in ArenaLayout.whirlpools) {
            val direction = if (pool.clockwise) 1f else -1f
            val angle = time * 2.1f * direction
            val vortexRadius = pool.radius * vortex.meshRadiusScale
            for (ring in 0..3) {
                val t = ring / 3f
                // Rings span 22% to 90% of the vortex mesh radius.
                val r = vortexRadius * (0.22f + t * 0.68f)
                val y = 0.45f + vortex.surfaceOffsetAt(0.22f + t * 0.68f) + waterHeightAt(Vector2(pool.centerX, pool.centerZ), time) + 1.6f
                for (j in 0..6) {
                    // Spokes are spaced 2π/7 apart; inner rings turn faster.
                    val ring0 = angle * (1.55f + (1f - t)*0.9f) + j*0.8975979f
                    val x = pool.centerX + cos(ring0)*r
                    val z = pool.centerZ + sin(ring0)*r
                    val transform = Transform3D(Vec3(x, y, z), Vec3(0.18f+t*0.12f, -ring0+PI.toFloat()*0.5f, 0.08f), Vec3(0.85f+t*0.20f, 1f, 0.55f))
                    instances += SceneInstance(
                        id = vortexFoamIds.get(i++), kind = InstanceKind.Effect,
                        modelId = "model/ripple", localTransform = transform, worldTransform = transform,
                        roughness = 1f, materialOverrides = mapOf("energy" to "dynamic/wake-foam"),
                        opacity = 0.42f - t * 0.12f,
                    )
                }
            }
        }
    }

    private fun addDriftLogs(instances: MutableList<SceneInstance>, time: Float) {
        // Ids follow list position, so reordering driftLogs reassigns them.
        for ((index, log) in ArenaLayout.driftLogs.withIndex()) {
            val p = log.positionAt(time); val yaw = log.headingAt(time)
            val y = ArenaLayout.surfaceHeightAt(p) + waterHeightAt(p, time) + sin(time * 1.35f + log.phase + index) * 2.4f
            val t = Transform3D(Vec3(p.x, y, p.y), Vec3(0f, yaw, 0f), Vec3(log.length/118f, log.radius*2f/34f, log.radius*2f/34f))
            instances += SceneInstance(
                id = driftLogIds.get(index), kind = InstanceKind.Static, modelId = "model/drift-log",
                materialOverrides = mapOf("body" to "dynamic/log-bark", "dark" to "dynamic/log-bark-dark", "hub" to "dynamic/log-heartwood", "trim" to "dynamic/log-ring"),
                localTransform = t, worldTransform = t, roughness = 1f,
            )
        }
    }

    private fun addGeyserColumns(instances: MutableList<SceneInstance>, time: Float) {
        // Each geyser adds 10 instances in a fixed order (column, vent, then 8 spray puffs), and
        // all of them share one id counter.
        var index = 0
        for (geyser in ArenaLayout.geysers) {
            val active = geyser.intensityAt(time)
            // If intensity runs 0..1, the column grows from 340 to 600 units tall.
            val height = 340f + active * 260f
            val width = geyser.radius * (0.52f + active * 0.18f)
            val surface = ArenaLayout.surfaceHeightAt(geyser.center)+waterHeightAt(geyser.center,time)+8f
            val spin = time * 1.65f
            val column = Transform3D(Vec3(geyser.centerX, surface, geyser.centerZ), Vec3(0f, spin, 0f), Vec3(width, height, width))
            instances += SceneInstance(
                id = geyserColumnIds.get(index++), kind = InstanceKind.Effect, modelId = "model/geyser-column",
                materialOverrides = mapOf("energy" to "dynamic/geyser-core", "trim" to "dynamic/geyser-steam"),
                localTransform = column, worldTransform = column, roughness = 1f, opacity = 0.72f + active * 0.28f,
            )

            val pulse = 1.05f + sin(time * 3.1f + geyser.phaseSec) * 0.06f
            val vent = Transform3D(
                Vec3(geyser.centerX, surface + 2f, geyser.centerZ), Vec3(0f, -spin * 0.4f, 0f),
                Vec3(geyser.radius * pulse, 1f, geyser.radius * pulse),
            )
            instances += SceneInstance(
                id = geyserColumnIds.get(index++), kind = InstanceKind.Effect, modelId = "model/geyser-vent",
                materialOverrides = mapOf("energy" to "dynamic/geyser-vent"),
                localTransform = vent, worldTransform = vent, roughness = 1f, opacity = 0.82f,
            )

            for (i in 0..7) {
                // progress wraps in [0, 1), and the i/8 offset staggers the eight puffs evenly up
                // the column.
                val progress = ((time * 0.48f + i / 8f + geyser.phaseSec * 0.07f) % 1f)
                val angle = spin * 1.4f + i * PI.toFloat() * 2f / 8f
                val y = surface + 12f + progress * height * 1.08f
                // Puffs widen and shrink as they rise. Opacity falls from 0.55 to 0.13 of full
                // before they wrap back to the base.
                val spread = width * (0.18f + progress * 0.72f)
                val size = (0.22f + (1f - progress) * 0.38f) * width
                val transform = Transform3D(
                    Vec3(geyser.centerX + cos(angle) * spread, y, geyser.centerZ + sin(angle) * spread),
                    Vec3(0f, angle, 0.15f), Vec3(size, size*(1.4f+progress*1.8f), size),
                )
                instances += SceneInstance(
                    id = geyserColumnIds.get(index++), kind = InstanceKind.Effect,
                    modelId = "model/effect-spray", localTransform = transform, worldTransform = transform,
                    roughness = 1f, materialOverrides = mapOf("energy" to "dynamic/geyser-steam"),
                    opacity = (0.55f - progress * 0.42f) * (0.7f + active * 0.3f),
                )
            }
        }
    }

}
