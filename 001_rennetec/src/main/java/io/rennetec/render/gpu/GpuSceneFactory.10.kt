package io.rennetec.render.gpu

import androidx.compose.ui.graphics.Color
import io.rennetec.boats.Boat
import io.rennetec.game.ArenaLayout
import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.GameFeedbackEvent
import io.rennetec.game.Kart
import io.rennetec.game.KartTeam
import io.rennetec.game.Obstacle
import io.rennetec.game.PickupKind
import io.rennetec.game.Projectile
import io.rennetec.game.Vector2
import io.rennetec.render.math.Vec3
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

internal class GpuSceneFactory {
    // The player's boat; its accent material colours the player team.
    private var playerBoatId: String = Boat.default.id

    /** One accent material per boat. */
    private fun boatAccentMaterials(): List<GpuMaterial> = Boat.entries.map { boat ->
            GpuMaterial(
                id = BOAT_ACCENT_MATERIALS.getValue(boat),
                baseColor = PackedColor(boat.accentArgb),
                roughness = 0.26f,
                metallic = 0.04f,
            )
        }

    private fun materialForArenaColor(
        id: String,
        argb: Int,
        waterShade: Float,
        vortex: Boolean,
    ): GpuMaterial {
        // ushr, not shr, so a set top alpha bit does not sign-extend; alpha ends up in 0..1.
        val alpha = (argb ushr 24 and 0xff) / 255f
        val red = argb ushr 16 and 0xff
        val green = argb ushr 8 and 0xff
        val blue = argb and 0xff
        // Chroma is the spread between the strongest and weakest channel, 0..255. E.g. (200, 80,
        // 40) gives 160, which counts as saturated.
        val chroma = maxOf(red, green, blue) - minOf(red, green, blue)
        val saturated = chroma > 72
        // Blue-green colours where blue beats red by 20% and green by 5%. E.g. (60, 120, 200)
        // qualifies.
        val waterish = blue > red * 1.2f && green > red * 1.05f
        // Saturated, mostly opaque colours get a slight boost.
        val lifted = if (saturated && alpha > 0.8f) punchArgb(argb, 1.08f) else argb
        return GpuMaterial(
            id = id,
            baseColor = PackedColor(lifted),
            accentColor = PackedColor(lifted or 0xff000000.toInt()),
            roughness = when { waterish -> 0.28f; saturated -> 0.48f; else -> 0.72f },
            metallic = if (red < 130 && green < 150 && blue < 180) 0.06f else 0f,
            emissive = if (saturated && alpha > 0.8f) 0.10f else if (waterish) 0.04f else 0f,
            blend = if (alpha < 0.995f) GpuBlendMode.Alpha else GpuBlendMode.Opaque,
            depthWrite = alpha >= 0.995f,
            cull = GpuCullMode.None,
            waterShade = waterShade,
            vortex = vortex,
        )
    }

    private fun punchArgb(argb: Int, gain: Float): Int {
        val alpha = argb ushr 24 and 0xff
        val red = punchArgbChannel(gain, argb ushr 16 and 0xff)
        val green = punchArgbChannel(gain, argb ushr 8 and 0xff)
        val blue = punchArgbChannel(gain, argb and 0xff)
        // Alpha passes through unchanged; only RGB is boosted.
        return alpha shl 24 or (red shl 16) or (green shl 8) or blue
    }

    private fun teamMaterial(team: KartTeam): String = when (team) {
        // Player karts take the accent of the chosen boat rather than a fixed team colour.
        KartTeam.Player -> BOAT_ACCENT_MATERIALS.getValue(Boat.fromId(playerBoatId))
        KartTeam.Red -> "dynamic/kart-red"
        KartTeam.Blue -> "dynamic/kart-blue"
        KartTeam.Green -> "dynamic/kart-green"
        KartTeam.Yellow -> "dynamic/kart-yellow"
        KartTeam.Purple -> "dynamic/kart-purple"
        // Orange and Cyan have no material of their own and reuse yellow and blue.
        KartTeam.Orange -> "dynamic/kart-yellow"
        KartTeam.Cyan -> "dynamic/kart-blue"
    }

    private fun projectileModel(projectile: Projectile): String = when (projectile.sourceKind) {
        PickupKind.DepthCharge -> "model/grenade"
        PickupKind.NetGun -> "model/snowball"
        else -> "model/projectile"
    }

    private fun projectileScale(projectile: Projectile): Vec3 = when (projectile.sourceKind) {
        PickupKind.DepthCharge -> Vec3(1.32f, 1.32f, 1.32f)
        PickupKind.NetGun -> Vec3(1.85f, 1.85f, 1.85f)
        PickupKind.Surge -> Vec3(0.82f, 0.82f, 0.82f)
        PickupKind.DeckGun -> Vec3(0.68f, 0.68f, 0.68f)
        PickupKind.Maelstrom -> Vec3(2.55f, 2.55f, 2.55f)
        PickupKind.Broadside -> Vec3(2.05f, 2.05f, 2.05f)
        PickupKind.Torpedo -> Vec3(1.75f, 1.75f, 1.75f)
        else -> if (projectile.rocket) Vec3(1.70f, 1.70f, 1.70f) else Vec3(1f, 1f, 1f)
    }

    private fun projectileEnergy(projectile: Projectile): String = when (projectile.sourceKind) {
        PickupKind.DepthCharge -> "dynamic/grenade"
        PickupKind.NetGun -> "dynamic/ice"
        PickupKind.Surge -> "dynamic/mg-tracer"
        PickupKind.DeckGun -> "dynamic/bullet"
        PickupKind.Maelstrom -> "dynamic/nuke"
        PickupKind.Broadside -> "dynamic/cannon"
        else -> teamMaterial(projectile.team)
    }

    private fun crateBody(kind: PickupKind): String = when (kind) {
        PickupKind.Maelstrom -> "dynamic/grenade"
        else -> "dynamic/crate-body"
    }

    private fun crateTrim(kind: PickupKind): String = when (kind) {
        PickupKind.Ironclad -> "dynamic/star-crate"
        else -> "dynamic/crate-trim"
    }

    /**
     * Every kind uses the same panel; the parameter is unused.
     */
    private fun cratePanel(kind: PickupKind): String = "dynamic/crate-panel"

    private fun crateEnergy(kind: PickupKind): String = when (kind) {
        PickupKind.NetGun -> "dynamic/effect-orange"
        PickupKind.Surge -> "dynamic/mg-tracer"
        PickupKind.DeckGun -> "dynamic/bullet"
        PickupKind.Maelstrom -> "dynamic/nuke"
        PickupKind.Broadside -> "dynamic/cannon"
        PickupKind.Torpedo -> "dynamic/effect-orange"
        PickupKind.Ironclad -> "dynamic/star-crate"
        PickupKind.Cutlass -> "dynamic/mace-crate"
        PickupKind.SeaMine -> "dynamic/effect-red"
        PickupKind.DecoyBuoy -> "dynamic/fake-crate"
        PickupKind.DepthCharge -> "dynamic/grenade"
    }

    private fun driverMaterial(team: KartTeam): String = when (team) {
        KartTeam.Player -> "dynamic/driver-player"
        KartTeam.Red -> "dynamic/driver-red"
        KartTeam.Blue -> "dynamic/driver-blue"
        KartTeam.Green -> "dynamic/driver-green"
        KartTeam.Yellow -> "dynamic/driver-yellow"
        KartTeam.Purple -> "dynamic/driver-purple"
        KartTeam.Orange -> "dynamic/driver-yellow"
        KartTeam.Cyan -> "dynamic/driver-blue"
    }

    private fun effectModel(kind: FeedbackEventKind): String = when (kind) {
        FeedbackEventKind.MuzzleFlash -> "model/effect-muzzle"
        FeedbackEventKind.ProjectileImpact,
        FeedbackEventKind.KartHit,
        FeedbackEventKind.KartImpact,
        FeedbackEventKind.Bash,
        -> "model/effect-impact"
        FeedbackEventKind.MineExplosion,
        FeedbackEventKind.Knockout,
        -> "model/effect-explosion"
        FeedbackEventKind.DriftSpark -> "model/effect-spray"
        FeedbackEventKind.NetFoul -> "model/effect-spray"
        FeedbackEventKind.LobSplash -> "model/effect-explosion"
        FeedbackEventKind.RampLaunch -> "model/effect-spray"
        FeedbackEventKind.KartLanded -> "model/effect-spray"
        FeedbackEventKind.GeyserErupt -> "model/effect-spray"
        FeedbackEventKind.Swallowed -> "model/effect-explosion"
        FeedbackEventKind.ShieldUp -> "model/effect-shield"
        FeedbackEventKind.Respawn,
        FeedbackEventKind.MatchStart,
        -> "model/effect-respawn"
        FeedbackEventKind.PickupCollected,
        FeedbackEventKind.DriftBoost,
        FeedbackEventKind.MineDropped,
        -> "model/effect-sparkle"
    }

    private fun effectMaterial(kind: FeedbackEventKind): String = when (kind) {
        FeedbackEventKind.ShieldUp -> "dynamic/shield-glow"
        FeedbackEventKind.Knockout,
        FeedbackEventKind.KartImpact,
        FeedbackEventKind.KartHit,
        -> "dynamic/effect-red"
        FeedbackEventKind.DriftSpark -> "dynamic/spray"
        FeedbackEventKind.PickupCollected,
        FeedbackEventKind.DriftBoost,
        FeedbackEventKind.MineExplosion,
        FeedbackEventKind.MuzzleFlash,
        FeedbackEventKind.Bash,
        -> "dynamic/effect-orange"
        else -> "dynamic/effect-cyan"
    }

    private fun effectLift(kind: FeedbackEventKind): Float = when (kind) {
        FeedbackEventKind.DriftSpark -> 6f
        FeedbackEventKind.NetFoul -> 6f
        FeedbackEventKind.LobSplash -> 6f
        FeedbackEventKind.RampLaunch -> 6f
        FeedbackEventKind.KartLanded -> 6f
        FeedbackEventKind.GeyserErupt -> 6f
        FeedbackEventKind.Swallowed -> 6f
        else -> 24f
    }

    private fun effectLifetime(kind: FeedbackEventKind): Float = when (kind) {
        FeedbackEventKind.MineExplosion -> 0.70f
        FeedbackEventKind.Knockout -> 0.85f
        FeedbackEventKind.NetFoul -> 0.90f
        FeedbackEventKind.LobSplash -> 0.62f
        FeedbackEventKind.RampLaunch -> 0.68f
        FeedbackEventKind.KartLanded -> 0.72f
        FeedbackEventKind.GeyserErupt -> 0.55f
        FeedbackEventKind.Swallowed -> 0.85f
        FeedbackEventKind.Respawn -> 0.72f
        else -> 0.42f
    }

    private fun effectScale(event: GameFeedbackEvent): Float {
        val base = when (event.kind) {
            FeedbackEventKind.MuzzleFlash -> 18f
            FeedbackEventKind.ProjectileImpact -> 23f
            FeedbackEventKind.KartHit,
            FeedbackEventKind.KartImpact,
            -> 44f
            FeedbackEventKind.Bash -> 40f
            FeedbackEventKind.Knockout -> 72f
            FeedbackEventKind.MineExplosion -> 64f
            FeedbackEventKind.DriftSpark -> 23f
            FeedbackEventKind.NetFoul -> 23f
            // Depth-charge splashes start smaller than other lob splashes.
            FeedbackEventKind.LobSplash -> if (event.pickupKind == PickupKind.DepthCharge) 36f else 54f
            FeedbackEventKind.RampLaunch -> 38f
            FeedbackEventKind.KartLanded -> 42f
            FeedbackEventKind.GeyserErupt -> 52f
            FeedbackEventKind.Swallowed -> 23f
            FeedbackEventKind.PickupCollected -> 23f
            FeedbackEventKind.ShieldUp -> 88f
            FeedbackEventKind.Respawn -> 58f
            FeedbackEventKind.DriftBoost -> 23f
            FeedbackEventKind.MineDropped -> 23f
            FeedbackEventKind.MatchStart -> 23f
        }
        // Effects grow as they age.
        return base * (1f + event.ageSec * 2.1f)
    }

    private fun interpolateAngle(from: Float, to: Float, alpha: Float): Float {
        // Kotlin % keeps the dividend's sign, so delta lands in (-2π, 2π); the two corrections
        // fold it into [-π, π] so the blend takes the short way round. E.g. from 350° to 10° gives
        // delta -340°, folded to +20°.
        var delta = (to - from) % (Math.PI * 2.0).toFloat()
        if (delta > PI.toFloat()) delta -= (Math.PI * 2.0).toFloat()
        if (delta < -PI.toFloat()) delta += (Math.PI * 2.0).toFloat()
        // Alpha is clamped, so the result never overshoots the target angle; it is not wrapped
        // back into any range.
        return from + delta * alpha.coerceIn(0f, 1f)
    }

    /**
     * Order-sensitive hash over the raw float bits of every obstacle rectangle. An empty list
     * gives 17, and the same rectangles in another order give a different key. Int overflow wraps
     * silently, so a collision is possible.
     */
    private fun obstacleKey(obstacles: List<Obstacle>): Int = obstacles.fold(17) { accumulator, obstacle ->
        (((accumulator * 31 + obstacle.x.toBits()) * 31 + obstacle.y.toBits()) * 31 + obstacle.width.toBits()) * 31 +
            obstacle.height.toBits()
    }

    private fun colorToArgb(color: Color): Int {
        val alpha = colorToArgbChannel(color.alpha)
        val red = colorToArgbChannel(color.red)
        val green = colorToArgbChannel(color.green)
        val blue = colorToArgbChannel(color.blue)
        return alpha shl 24 or (red shl 16) or (green shl 8) or blue
    }

    private fun arenaMaterialId(key: ArenaSurfaceKey): String {
        // toUInt keeps the high alpha bits from printing as a negative number. E.g. 0x80112233
        // becomes "80112233", and padStart keeps leading zeros, so transparent colours still give
        // eight digits.
        val color = key.argb.toUInt().toString(16).padStart(8, '0')
        return when {
            // Vortex surfaces get their own id family.
            key.vortex -> "arena/vortex/$color"
            // Zero or negative shade falls back to the plain "arena/<argb>" id with no water
            // segment.
            key.waterShade <= 0f -> "arena/$color"
            else -> "arena/water${(key.waterShade * 100f).toInt()}/$color"
        }
    }

    private fun arenaSegment(materialId: String): String = materialId.substringAfter("arena/").substringBefore('/')

    private fun arenaWaterShade(materialId: String): Float {
        val segment = arenaSegment(materialId)
        // Vortex ids carry no shade number, so they read back as full shade 1.
        if (segment == "vortex") return 1f
        // Plain "arena/<argb>" ids yield the hex colour as the segment. Digit-only colours such as
        // "11223344" parse as integers, so the startsWith check below is what returns 0 for them.
        val suffix = segment.removePrefix("water").toIntOrNull() ?: return 0f
        return if (segment.startsWith("water")) suffix / 100f else 0f
    }

    private fun arenaIsVortex(materialId: String): Boolean = arenaSegment(materialId) == "vortex"

    /** Pose for the shield bubble, raised above the surface and water at [position]. */
    private fun addInvincibleShieldBubbleAt(
        renderTime: Float,
        xz: Float,
        y: Float,
        position: Vector2,
        altitude: Float,
    ) = Transform3D(
        translation = Vec3(
            position.x,
            ArenaLayout.surfaceHeightAt(position) + waterHeightAt(position, renderTime) + altitude + 26.400002f,
            position.y,
        ),
        rotation = Vec3.ZERO,
        scale = Vec3(xz, y, xz),
    )

    /** Flat pose lying just above the water at [position]. */
    private fun displacementInstanceFlat(
        renderTime: Float,
        settle: Float,
        breathe: Float,
        position: Vector2,
        angle: Float,
    ) = Transform3D(
        translation = Vec3(
            position.x,
            ArenaLayout.surfaceHeightAt(position) + waterHeightAt(position, renderTime) + 1.2f,
            position.y,
        ),
        rotation = Vec3(0f, -angle, 0f),
        scale = Vec3(settle * breathe, 1f, settle * breathe).times(1.1f),
    )

    companion object {
        // Must be assigned before any instance resolves accent or team materials, or access throws
        // UninitializedPropertyAccessException. getValue also throws for a boat with no entry.
        private lateinit var BOAT_ACCENT_MATERIALS: Map<Boat, String>

        // Must be assigned before any spike pose is built.
        private lateinit var MACE_SPIKE_SCALE: Vec3

        /** Pose for one spike around the mace. */
        private fun addSpikyMacePose(radius: Float, px: Float, pz: Float, yaw: Float, y: Float) = Transform3D(
            translation = Vec3(px + cos(yaw) * radius, y, pz + sin(yaw) * radius),
            rotation = Vec3(0f, -yaw, 0f),
            scale = MACE_SPIKE_SCALE,
        )

        private fun kartInstanceHullY(
            heave: Float,
            dip: Float,
            wreck: Boolean,
            wreckProgress: Float,
            kart: Kart,
            afloat: Boolean,
            surfaceY: Float,
            altitude: Float,
            swellY: Float,
        ): Float {
            val computed = surfaceY + altitude + heave - dip
            // Wrecks ignore impact sink and the waterline and sink 6 per unit of progress.
            if (wreck) return computed - wreckProgress * 6f
            // Impact is clamped to 0..1, so sink is at most 2.2.
            val impactSink = kart.impactAmount.coerceIn(0f, 1f) * 2.2f
            if (!afloat) return computed - impactSink
            // A floating hull never drops below the waterline.
            val waterline = surfaceY + swellY - dip
            // A floating hull sits 2.8 above the higher of its computed height and the waterline,
            // minus impact sink, and never below the waterline. E.g. waterline 10, computed 8,
            // sink 2.2 gives max(12.8 - 2.2, 10) = 10.6.
            return max(max(computed, waterline) + 2.8f - impactSink, waterline)
        }

        /** Hull position, pushed back against the heading by recent impacts. */
        private fun kartInstanceHullXz(kart: Kart, position: Vector2, angle: Float): Pair<Float, Float> {
            // Up to 7.5 units of recoil, applied opposite the heading with angle in radians.
            val recoil = kart.impactAmount.coerceIn(0f, 1f) * 7.5f
            return (position.x - cos(angle) * recoil) to (position.y - sin(angle) * recoil)
        }
    }
}
