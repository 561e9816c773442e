package io.rennetec.render.gpu

import io.rennetec.boats.Boat
import io.rennetec.game.ArenaLayout
import io.rennetec.game.DepthChargeAim
import io.rennetec.game.GameSnapshot
import io.rennetec.game.Kart
import io.rennetec.game.PickupKind
import io.rennetec.game.Vector2
import io.rennetec.render.Camera3D
import io.rennetec.render.math.Vec3
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Builds per-frame scene instances for karts, health bars, ice shells and depth-charge aim aids.
 * Each instance carries a previous and a current transform, and alpha blends between them.
 */
class GpuSceneFactory {
    private var playerBoatId: String = Boat.default.id
    private var seatBoatIds: List<String> = emptyList()

    private val kartIds = InstanceIds("kart/")
    private val chargeGrenadeIds = InstanceIds("chargegrenade/")

    private fun addHealthBar(
        instances: MutableList<SceneInstance>,
        kart: Kart,
        alpha: Float,
        camera: Camera3D,
        renderTime: Float,
    ) {
        val maxHealth = 100.coerceAtLeast(1)
        val ratio = (kart.health.toFloat() / maxHealth).coerceIn(0f, 1f)
        val scale = 1.1f
        // Interpolated position, so the bar moves with the hull between ticks.
        val position = kart.previousPosition.lerp(kart.position, alpha)
        val base = Vec3(
            position.x,
            ArenaLayout.surfaceHeightAt(position) + waterHeightAt(position, renderTime) + 86f * scale,
            position.y,
        )
        // Angle from the bar to the eye in the ground plane; the bar yaws
        // about the up axis to face it.
        val psi = atan2(camera.eye.z - base.z, camera.eye.x - base.x)
        // Turns the ground-plane angle into a yaw about the up axis. For example, with the eye
        // straight along +x (psi 0), the yaw is a quarter turn.
        val yaw = 1.5707964f - psi
        // Horizontal axis perpendicular to the eye direction (cos psi, 0, sin psi); their dot
        // product is zero. Fill and missing segments slide along it.
        val right = Vec3(sin(psi), 0f, -cos(psi))
        val barWidth = 110f * scale
        // Both transforms are identical because base is already interpolated, so alpha has nothing
        // further to blend.
        instances.add(
            SceneInstance(
                id = "health-back/${kart.id}",
                kind = InstanceKind.Effect,
                primitiveId = "model/health-bar",
                previousTransform = Transform3D(
                    base,
                    Vec3(0f, yaw, 0f),
                    Vec3(barWidth, 18f * scale, 5f * scale),
                ),
                transform = Transform3D(
                    base,
                    Vec3(0f, yaw, 0f),
                    Vec3(barWidth, 18f * scale, 5f * scale),
                ),
                alpha = 1f,
                materialOverrides = mapOf("energy" to "dynamic/health-bar-back"),
            ),
        )
        val barInset = 2.5f * scale
        val fillWidth = barWidth - barInset * 2f
        val fillHeight = 18f * scale - barInset * 2f
        // Deeper than the 5.5 back plate, so the fill and missing segments stand proud of it and
        // are not hidden inside it.
        val fillDepth = 8f * scale
        // Fill occupies the left portion; the rest of the bar draws as
        // missing health.
        if (ratio > 0f) {
            // At scale 1.1, fillWidth is 115.5. At ratio 0.6 the fill is 69.3 wide and centred
            // 23.1 left of base, so it spans -57.75..11.55. The missing part is 46.2 wide and
            // centred 34.65 right, spanning 11.55..57.75. The two meet with no gap or overlap.
            val fillCenter = base + right * (-(1f - ratio) * fillWidth / 2f)
            instances.add(
                SceneInstance(
                    id = "health-fill/${kart.id}",
                    kind = InstanceKind.Effect,
                    primitiveId = "model/health-bar",
                    previousTransform = Transform3D(
                        fillCenter,
                        Vec3(0f, yaw, 0f),
                        Vec3(fillWidth * ratio, fillHeight, fillDepth),
                    ),
                    transform = Transform3D(
                        fillCenter,
                        Vec3(0f, yaw, 0f),
                        Vec3(fillWidth * ratio, fillHeight, fillDepth),
                    ),
                    alpha = 1f,
                    materialOverrides = mapOf("energy" to healthMaterial(ratio)),
                ),
            )
        }
        // A full bar draws no missing segment.
        if (ratio < 1f) {
            val missingCenter = base + right * (ratio * fillWidth / 2f)
            instances.add(
                SceneInstance(
                    id = "health-missing/${kart.id}",
                    kind = InstanceKind.Effect,
                    primitiveId = "model/health-bar",
                    previousTransform = Transform3D(
                        missingCenter,
                        Vec3(0f, yaw, 0f),
                        Vec3(fillWidth * (1f - ratio), fillHeight, fillDepth),
                    ),
                    transform = Transform3D(
                        missingCenter,
                        Vec3(0f, yaw, 0f),
                        Vec3(fillWidth * (1f - ratio), fillHeight, fillDepth),
                    ),
                    alpha = 1f,
                    materialOverrides = mapOf("energy" to "dynamic/health-bar-missing"),
                ),
            )
        }
    }

    /**
     * Bounds are inclusive. Exactly 0.25 reads as low and exactly 0.55 as warn.
     */
    private fun healthMaterial(ratio: Float): String =
        when {
            ratio <= 0.25f -> "dynamic/health-bar-low"
            ratio <= 0.55f -> "dynamic/health-bar-warn"
            else -> "dynamic/health-bar-good"
        }

    private fun kartInstance(kart: Kart, alpha: Float, renderTime: Float): SceneInstance {
        val groundY = ArenaLayout.surfaceHeightAt(kart.position)
        val previousGroundY = ArenaLayout.surfaceHeightAt(kart.previousPosition)
        val waterY = waterHeightAt(kart.position, renderTime)
        val previousWaterY = waterHeightAt(kart.previousPosition, renderTime)
        val wreck = !kart.alive
        // Runs from 0 to 1 while the respawn timer counts down from 3.
        val wreckProgress = if (wreck) 1f - (kart.respawnTimer / 3f).coerceIn(0f, 1f) else 0f
        // Afloat: alive, not airborne, and off the terrain.
        val afloat = kart.alive && !kart.airborne && groundY <= 0f
        // At full speed (ratio 1) the hull rides at waterY * 0.94 + 3.4. Off the water it gets no
        // surge.
        val speedSurge = if (!afloat) 0f else waterY * (1f - kart.speedRatio * 0.06f) + kart.speedRatio * 3.4f
        // The chassis dips with the strongest whirlpool pulling on it.
        val suction = if (afloat) ArenaLayout.whirlpools.maxOfOrNull { it.influenceAt(kart.position) } ?: 0f else 0f
        val dip = suction * vortex.depth * 0.35f

        val (x, z) = kartInstanceHullXz(kart, kart.position, kart.angle)
        val (previousX, previousZ) = kartInstanceHullXz(kart, kart.previousPosition, kart.previousAngle)
        val currentLocation = Vec3(
            x,
            kartInstanceHullY(speedSurge, dip, wreck, wreckProgress, kart, afloat, groundY, kart.altitude, waterY),
            z,
        )
        // Only ground and water height come from the previous position. Surge, dip, wreck and
        // afloat use current values for both ends.
        val previousLocation = Vec3(
            previousX,
            kartInstanceHullY(speedSurge, dip, wreck, wreckProgress, kart, afloat, previousGroundY, kart.previousAltitude, previousWaterY),
            previousZ,
        )

        val currentRotation = hullMotion(kart, chassisRotation(kart.position, kart.angle), renderTime, afloat)
        val previousRotation = hullMotion(
            kart,
            chassisRotation(kart.previousPosition, kart.previousAngle),
            renderTime,
            afloat,
        )
        // Uniform 1.1, matching the health-bar scale, so the bar height tracks the hull size.
        val chassisScale = Vec3(1.0f, 1.0f, 1.0f) * 1.1f

        // Dead karts never show the ice shell, even with foulTimer still running.
        val iceShell = kart.alive && kart.foulTimer > 0f

        // An authored boat draws its own mesh; a hull with no authored model
        // falls back to the procedural chassis in its team colour.
        val hullBoat = boatFor(kart)
        val authored = io.rennetec.boats.BoatModels.get(hullBoat) != null
        // The fallback model is checked first, so unauthored hulls keep it even when wrecked or
        // frozen.
        val primitiveId = when {
            // Wrecked and frozen authored hulls use the boat's slot model.
            !authored -> "model/kart-fallback"
            wreck || iceShell -> io.rennetec.boats.BoatModels.slotModelId(hullBoat)
            else -> io.rennetec.boats.BoatModels.modelId(hullBoat)
        }

        val materialOverrides = when {
            // Wreck wins over frozen, so a dead kart never takes the ice paint.
            wreck -> WRECK_MATERIALS
            !authored && iceShell -> FALLBACK_FROZEN_MATERIALS
            !authored -> mapOf(
                "body" to teamMaterial(kart.team),
                "dark" to "dynamic/kart-dark",
            )

            // Authored hulls keep their own materials; a frozen hull swaps
            // to the ice paint.
            iceShell -> FROZEN_HULL_MATERIALS
            else -> NO_MATERIALS
        }

        return SceneInstance(
            id = kartIds.get(kart.id),
            kind = InstanceKind.Kart,
            primitiveId = primitiveId,
            previousTransform = Transform3D(
                previousLocation,
                previousRotation,
                chassisScale,
            ),
            transform = Transform3D(
                currentLocation,
                currentRotation,
                chassisScale,
            ),
            alpha = alpha,
            materialOverrides = materialOverrides,
            // Dead hulls keep rendering and fade during the wreck.
            opacity = if (wreck) 0.85f - 0.5f * wreckProgress else 1f,
            hitFlash = max((kart.hitFlashTimer / 0.18f).coerceIn(0f, 1f), if (iceShell) 0.22f else 0f),
        )
    }

    /**
     * A blank or absent seat entry falls back to the player's chosen boat for the player, and to
     * "" for anyone else.
     */
    private fun boatFor(kart: Kart): Boat = Boat.fromId(
        seatBoatIds.getOrNull(kart.id)?.takeIf { it.isNotBlank() }
            ?: if (kart.isPlayer) playerBoatId else "",
    )

    private val iceShellIds = InstanceIds("iceshell/")

    /**
     * A frozen boat wears an ice shell: a slightly larger copy of the hull
     * drawn with the ice material.
     */
    private fun iceShellInstance(hull: SceneInstance, kart: Kart): SceneInstance {
        // Applied on top of the hull scale, so the shell ends at 1.1 * 1.08 = 1.188.
        val shellScale = 1.08f
        val shellBoat = boatFor(kart)
        val shellModel = if (io.rennetec.boats.BoatModels.get(shellBoat) != null)
            io.rennetec.boats.BoatModels.slotModelId(shellBoat) else "model/kart-fallback"
        // Copying the hull keeps its location, rotation and alpha, so the shell moves exactly with
        // the hull.
        return hull.copy(
            id = iceShellIds.get(kart.id),
            kind = InstanceKind.Effect,
            primitiveId = shellModel,
            previousTransform = hull.previousTransform.copy(
                scale = hull.previousTransform.scale * shellScale,
            ),
            transform = hull.transform.copy(scale = hull.transform.scale * shellScale),
            opacity = 0.42f,
            materialOverrides = ICE_SHELL_MATERIALS,
            hitFlash = 0f,
        )
    }

    private fun addChargedGrenade(
        list: MutableList<SceneInstance>,
        kart: Kart,
        alpha: Float,
        renderTime: Float,
    ) {
        // The guards here match those in addGrenadePredictors, so the held grenade and its aim
        // marker appear together.
        if (!kart.alive || kart.heldPickup != PickupKind.DepthCharge || kart.lobChargeSec <= 0f) return
        val t = DepthChargeAim.charge01(kart.lobChargeSec)
        // At t = 1 the radius is 52 and the scale 1.3. At t = 0 they are 42 and 1.08.
        val chargeGrenadeRadius = 42f + t * 10f
        val scaleAmount = 1.08f + t * 0.22f
        val scale = Vec3(scaleAmount, scaleAmount, scaleAmount)
        // Spin speeds up as charge builds: 4 rad/s uncharged, 10 at t = 1.
        val spinRate = renderTime * (4f + t * 6f)
        list.add(
            SceneInstance(
                id = chargeGrenadeIds.get(kart.id),
                kind = InstanceKind.Projectile,
                primitiveId = "model/grenade",
                previousTransform = Transform3D(
                    chargedGrenadeMuzzle(chargeGrenadeRadius, t, this, renderTime, kart.previousPosition, kart.previousAngle),
                    Vec3(0f, -kart.previousAngle, 0.35f),
                    scale,
                ),
                transform = Transform3D(
                    chargedGrenadeMuzzle(chargeGrenadeRadius, t, this, renderTime, kart.position, kart.angle),
                    Vec3(spinRate * 0.4f, -kart.angle, 0.35f + t * 0.2f),
                    scale,
                ),
                alpha = alpha,
                materialOverrides = mapOf(
                    "energy" to "dynamic/grenade",
                    "hub" to "dynamic/wheel-hub",
                    "dark" to "dynamic/kart-dark",
                ),
                opacity = 0.88f + t * 0.12f,
            ),
        )
    }

    private fun addGrenadePredictors(
        list: MutableList<SceneInstance>,
        snapshot: GameSnapshot,
        alpha: Float,
        renderTime: Float,
    ) {
        for (kart in snapshot.karts) {
            if (!kart.alive || kart.heldPickup != PickupKind.DepthCharge || kart.lobChargeSec <= 0f) continue
            val charge = DepthChargeAim.charge01(kart.lobChargeSec)
            val previous = DepthChargeAim.throwFrom(
                kart.previousPosition,
                kart.previousAngle,
                kart.previousAltitude,
                charge,
            )
            val current = DepthChargeAim.throwFrom(kart, charge)
            addGrenadeLandingMarker(
                list,
                id = "grenade-mark/aim/${kart.id}",
                previousLanding = previous.landing,
                landing = current.landing,
                alpha = alpha,
                renderTime = renderTime,
                charge = charge,
            )
            // Each bead id carries its sample index, so beads keep a stable identity from frame to
            // frame.
            DepthChargeAim.arcSamples(current).forEachIndexed { index, sample ->
                addGrenadeArcBead(list, "grenade-arc/aim/${kart.id}/$index", sample, renderTime, alpha)
            }
        }
        for (projectile in snapshot.projectiles) {
            if (projectile.sourceKind != PickupKind.DepthCharge) continue
            val previousLanding = DepthChargeAim.landingInFlight(
                projectile.previousPosition,
                projectile.velocity,
                projectile.previousAltitude,
                projectile.verticalVelocity,
                projectile.gravity,
            )
            // A projectile with no computable landing gets no marker or arc.
            val landing = DepthChargeAim.landingInFlight(projectile) ?: continue
            addGrenadeLandingMarker(
                list,
                id = "grenade-mark/fly/${projectile.id}",
                previousLanding = previousLanding,
                landing = landing,
                alpha = alpha,
                renderTime = renderTime,
                charge = 1f,
            )
            DepthChargeAim.remainingArc(projectile).forEachIndexed { index, sample ->
                addGrenadeArcBead(list, "grenade-arc/fly/${projectile.id}/$index", sample, renderTime, alpha)
            }
        }
    }

    private fun addGrenadeLandingMarker(
        list: MutableList<SceneInstance>,
        id: String,
        previousLanding: Vector2,
        landing: Vector2,
        alpha: Float,
        renderTime: Float,
        charge: Float,
    ) {
        // Pulse swings between 0 and 1 at 8 rad/s.
        val pulse = 0.5f + 0.5f * sin(renderTime * 8f)
        // Ranges from 64 (no charge, pulse at 0) to 86 (charge 1, pulse at 1).
        val markerRadius = 64f + charge * 18f + pulse * 4f
        // Flat in y, so the marker lies on the surface as a disc.
        val scale = Vec3(markerRadius, 1.0f, markerRadius)
        list.add(
            SceneInstance(
                id = id,
                kind = InstanceKind.Effect,
                primitiveId = "model/grenade-marker",
                previousTransform = Transform3D(
                    landingMarkerAt(this, renderTime, previousLanding),
                    Vec3(0f, renderTime * 1.4f, 0f),
                    scale,
                ),
                transform = Transform3D(
                    landingMarkerAt(this, renderTime, landing),
                    Vec3(0f, renderTime * 1.4f, 0f),
                    scale,
                ),
                alpha = alpha,
                materialOverrides = mapOf(
                    "shadow" to "dynamic/grenade-mark",
                    "energy" to "dynamic/grenade-mark-ring",
                    "dark" to "dynamic/grenade-mark",
                    "hub" to "dynamic/grenade-mark-ring",
                ),
                opacity = 0.62f + pulse * 0.22f,
            ),
        )
    }

    /**
     * Shared constant maps, so unchanged override sets are not rebuilt each frame.
     */
    private companion object {
        val NO_MATERIALS: Map<String, String> = emptyMap()
        val FROZEN_HULL_MATERIALS: Map<String, String> = mapOf("colission" to "dynamic/ice-shell")
        val FALLBACK_FROZEN_MATERIALS: Map<String, String> = mapOf(
            "body" to "dynamic/ice-shell",
            "dark" to "dynamic/ice-shell",
            "hub" to "dynamic/ice-shell",
            "energy" to "dynamic/ice-shell",
        )
        val ICE_SHELL_MATERIALS: Map<String, String> = mapOf(
            "body" to "dynamic/ice-shell",
            "dark" to "dynamic/ice-shell",
            "hub" to "dynamic/ice-shell",
            "energy" to "dynamic/ice-shell",
        )
        val WRECK_MATERIALS: Map<String, String> = mapOf(
            "body" to "dynamic/kart-wrecked",
            "dark" to "dynamic/kart-dark",
            "hub" to "dynamic/kart-wrecked",
            "energy" to "dynamic/kart-wrecked",
        )
    }
}
