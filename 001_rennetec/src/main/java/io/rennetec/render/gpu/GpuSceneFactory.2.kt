package io.rennetec.render.gpu

import io.rennetec.boats.Boat
import io.rennetec.game.ArenaLayout
import io.rennetec.game.BoatHull
import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.GameSnapshot
import io.rennetec.game.PickupKind
import io.rennetec.game.Vector2
import io.rennetec.render.ArenaAtmosphere
import io.rennetec.render.Camera3D
import io.rennetec.render.math.Vec3
import kotlin.math.atan2
import kotlin.math.sin

class GpuSceneFactory {
    private var atmosphere = ArenaAtmosphere.from(ArenaLayout.active.theme)
    private var playerBoatId = Boat.default.id
    private var seatBoatIds: List<String> = emptyList()
    private val shieldIds = InstanceIds("shield/")
    private val mineIds = InstanceIds("mine/")
    private val pickupIds = InstanceIds("pickup/")
    private val projectileIds = InstanceIds("projectile/")
    private val blasts = BlastTracker()
    private val wakeTrails = mutableMapOf<Int, ArrayDeque<WakeStamp>>()
    private var lastWakeTime = 0f
    private var glintSlot = 0

    fun createFrame(
        snapshot: GameSnapshot,
        camera: Camera3D? = null
    ): GpuSceneFrame {
        // A snapshot alpha outside 0..1 would extrapolate past the simulated positions. Clamping
        // keeps the blend between the previous and current state.
        val interpolationAlpha = snapshot.interpolationAlpha.coerceIn(0f, 1f)
        val visibleKarts = snapshot.karts.map { kart ->
            val renderedPosition = kart.previousPosition.lerp(kart.position, interpolationAlpha)
            val renderedAngle = interpolateAngle(
                kart.previousAngle,
                kart.angle,
                interpolationAlpha
            )
            // The altitude is blended linearly, the same way as the position, for example 10 to 20
            // at alpha 0.25 gives 12.5.
            val renderedAltitude = kart.previousAltitude +
                (kart.altitude - kart.previousAltitude) * interpolationAlpha
            // Hull confinement runs on the blended pose, not the simulated one, so what is drawn
            // never clips through obstacles or drift logs even between ticks.
            val confined = BoatHull.confinePresentation(
                position = renderedPosition,
                angle = renderedAngle,
                altitude = renderedAltitude,
                airborne = kart.airborne,
                obstacles = snapshot.obstacles,
                drifts = ArenaLayout.driftLogs,
                elapsedSeconds = snapshot.presentationTimeSec ?: snapshot.matchTimeSec
            )
            // Identity, not equality: confinePresentation hands back the same instance when no
            // correction was needed, so the kart is reused without copying.
            if (confined === renderedPosition) {
                kart
            } else {
                // Both ends of the interpolation move by the same offset, so the later lerp lands
                // on the confined point while the motion between frames is kept.
                val shift = confined - renderedPosition
                kart.copy(
                    position = kart.position + shift,
                    previousPosition = kart.previousPosition + shift
                )
            }
        }
        // From here on the confined karts replace the originals, so the camera, effects and health
        // bars all follow the corrected positions.
        val frameSnapshot = snapshot.copy(karts = visibleKarts)
        playerBoatId = frameSnapshot.playerBoatId
        seatBoatIds = frameSnapshot.seatBoatIds
        refreshAtmosphere()
        val assets = assetsFor(frameSnapshot.obstacles)
        val alpha = frameSnapshot.interpolationAlpha.coerceIn(0f, 1f)
        val player = frameSnapshot.karts.firstOrNull { it.isPlayer }
        // An explicit camera takes precedence over the chase view. Without a player kart the arena
        // overview is used.
        val resolvedCamera = camera ?: run {
            if (player != null) {
                val renderPosition = player.previousPosition.lerp(player.position, alpha)
                // Only 55% of the altitude is added to the camera height, so jumps lift the view
                // less than they lift the boat.
                val waterLift =
                    (player.previousAltitude + (player.altitude - player.previousAltitude) * alpha) * 0.55f
                val waterY = ArenaLayout.surfaceHeightAt(renderPosition) + waterLift
                val base = Camera3D.desiredChase(
                    player.copy(
                        position = renderPosition,
                        angle = interpolateAngle(player.previousAngle, player.angle, alpha)
                    )
                )
                // The chase camera is built on flat ground, then raised by the water height so it
                // follows swells and jumps.
                base.copy(
                    eye = base.eye + Vec3(0f, waterY, 0f),
                    target = base.target + Vec3(0f, waterY, 0f)
                )
            } else Camera3D.arenaOverview()
        }
        val overview = Camera3D.arenaOverview()
        // Without a presentation clock, the time is stepped forward by alpha of a 1/60 s tick. For
        // example, alpha 0.5 adds about 0.0083 s.
        val renderTime =
            frameSnapshot.presentationTimeSec
                ?: (frameSnapshot.matchTimeSec + alpha * (1f / 60f))

        // Time ran backwards: the recorded wakes no longer apply.
        if (renderTime < lastWakeTime) wakeTrails.clear()
        lastWakeTime = renderTime

        blasts.update(frameSnapshot.events, renderTime)
        // The glint counter starts over each frame, so slot numbering does not depend on earlier
        // frames.
        glintSlot = 0
        // Wake trails of karts that left the snapshot are dropped, so the map never outgrows the
        // current field.
        wakeTrails.keys.retainAll(frameSnapshot.karts.mapTo(LinkedHashSet()) { it.id })

        val instances = mutableListOf<SceneInstance>()
        // The arena is static, so it uses one shared identity transform for both ends and alpha 1.
        val arenaParts = Transform3D()
        instances += SceneInstance(
            id = "arena/root",
            kind = InstanceKind.Static,
            assetId = "model/arena",
            previousTransform = arenaParts,
            currentTransform = arenaParts,
            alpha = 1f,
            materials = emptyMap()
        )

        addWaterRipples(
            instances,
            Vector2(resolvedCamera.target.x, resolvedCamera.target.z),
            renderTime
        )
        addWhirlpoolSpray(instances, renderTime)
        addGeyserColumns(instances, renderTime)
        addArcticSnowfall(instances, resolvedCamera, renderTime)
        addDesertSand(instances, resolvedCamera, renderTime)

        frameSnapshot.karts.forEach { kart ->
            val dead = !kart.alive
            val boat = kartInstance(kart, alpha, renderTime)
            instances += boat
            if (!dead) {
                // A fouled boat is drawn with an ice shell over its hull.
                if (kart.foulTimer > 0f) {
                    instances += iceShellInstance(boat, kart)
                }

                addChargedGrenade(instances, kart, alpha, renderTime)
                addSpikyMace(instances, kart, alpha, renderTime)
                addInvincibleShield(instances, kart, alpha, renderTime)
                instances += displacementInstance(kart, alpha, renderTime)
                addWakeTrail(instances, kart, renderTime)
                // Health bars for every boat except the player's.
                if (!kart.isPlayer) addHealthBar(instances, kart, alpha, resolvedCamera, renderTime)
                // Karts that are not alive get only their hull instance. The shield and every
                // other overlay are skipped.
                if (kart.shieldTimer > 0f) {
                    val shieldPos = Vec3(
                        kart.position.x,
                        ArenaLayout.surfaceHeightAt(kart.position) + waterHeightAt(kart.position, renderTime) + 34f,
                        kart.position.y
                    )
                    val prevShieldPos = Vec3(
                        kart.previousPosition.x,
                        ArenaLayout.surfaceHeightAt(kart.previousPosition) + waterHeightAt(kart.previousPosition, renderTime) + 34f,
                        kart.previousPosition.y
                    )
                    // Slowly spinning shield dome that fades as the shield timer runs down.
                    val fill = (kart.shieldTimer / 5f).coerceIn(0f, 1f)
                    // The previous transform has no spin, so the dome's rotation is not
                    // interpolated from a stale angle.
                    instances += SceneInstance(
                        id = shieldIds[kart.id],
                        kind = InstanceKind.Effect,
                        assetId = "model/effect",
                        previousTransform = Transform3D(
                            prevShieldPos,
                            Vec3.ZERO,
                            Vec3(170f, 130f, 170f)
                        ),
                        currentTransform = Transform3D(
                            shieldPos,
                            Vec3(0f, renderTime * 1.2f, 0f),
                            Vec3(170f, 130f, 170f)
                        ),
                        alpha = alpha,
                        materials = mapOf("energy" to "dynamic/shield-glow"),
                        appearPhase = 0.28f + 0.34f * fill
                    )
                }
            }
        }

        frameSnapshot.mines.forEach { mine ->
            val armed = mine.armTimer <= 0f
            // Each mine gets a fixed yaw from its id, so neighbouring mines do not look identical.
            // Mines are not interpolated.
            val transform = Transform3D(
                Vec3(
                    mine.position.x,
                    ArenaLayout.surfaceHeightAt(mine.position) + waterHeightAt(mine.position, renderTime),
                    mine.position.y
                ),
                Vec3(0f, mine.id * 0.9f, 0f)
            )
            instances += SceneInstance(
                id = mineIds[mine.id],
                kind = InstanceKind.Static,
                assetId = "model/mine",
                previousTransform = transform,
                currentTransform = transform,
                alpha = 1f,
                materials = mapOf(
                    "dark" to "dynamic/mine-base",
                    "hub" to "dynamic/wheel-hub",
                    "hazard" to "dynamic/mine-hazard",
                    "energy" to if (armed) "dynamic/mine-armed" else "dynamic/mine-arming",
                    "shadow" to "dynamic/mine-shadow"
                )
            )
        }

        addDriftLogs(instances, renderTime)

        frameSnapshot.projectiles.filter { it.alive }.forEach { projectile ->
            val yaw = atan2(projectile.velocity.y, projectile.velocity.x)
            val groundedPosition = Vec3(
                projectile.position.x,
                ArenaLayout.surfaceHeightAt(projectile.position) + projectile.altitude,
                projectile.position.y
            )
            val groundedPrevious = Vec3(
                projectile.previousPosition.x,
                ArenaLayout.surfaceHeightAt(projectile.previousPosition) + projectile.previousAltitude,
                projectile.previousPosition.y
            )
            // Ballistic weapons show their arc; straight weapons stay flat.
            val shown = if (projectile.gravity == 0f) {
                0f
            } else {
                atan2(
                    projectile.verticalVelocity,
                    projectile.velocity.length().coerceAtLeast(1f)
                )
            }
            val scale = projectileScale(projectile)
            instances += SceneInstance(
                id = projectileIds[projectile.id],
                kind = InstanceKind.Projectile,
                assetId = projectileModel(projectile),
                previousTransform = Transform3D(
                    groundedPrevious,
                    Vec3(0f, -yaw, shown),
                    scale
                ),
                currentTransform = Transform3D(
                    groundedPosition,
                    Vec3(0f, -yaw, shown),
                    scale
                ),
                alpha = alpha,
                materials = mapOf(
                    "energy" to projectileEnergy(projectile),
                    "hub" to "dynamic/wheel-hub",
                    "dark" to "dynamic/kart-dark"
                )
            )
            // Trail puffs behind the projectile, only where they stay at least 50 units
            // ahead of the boat that fired it.
            val direction = projectile.velocity.normalized()
            val owner = frameSnapshot.karts.firstOrNull { it.id == projectile.ownerId }
            // The owner's position is projected onto the flight direction. With no owner in the
            // snapshot, the distance is infinite and every puff is allowed.
            val travelledFromOwner = owner?.let {
                (projectile.position.x - it.position.x) * direction.x +
                    (projectile.position.y - it.position.y) * direction.y
            } ?: Float.POSITIVE_INFINITY
            // A puff is drawn only if it sits 50 units or more ahead of the shooter. For example,
            // 100 units travelled allows rewinds up to 50, so a rocket shows the 28 puff but not
            // 54 or 80.
            val maxTrail = travelledFromOwner - 50f
            // Depth charges and net guns get no puffs from this list.
            val trailDistances = when (projectile.sourceKind) {
                PickupKind.DepthCharge,
                PickupKind.NetGun -> emptyList()
                else -> when {
                    projectile.rocket -> listOf(28f, 54f, 80f)
                    else -> listOf(18f)
                }
            }
            trailDistances.forEachIndexed { index, rewind ->
                if (rewind > maxTrail) return@forEachIndexed
                val puffPosition2 = Vector2(
                    projectile.position.x - direction.x * rewind,
                    projectile.position.y - direction.y * rewind
                )
                val trailPosition = Vec3(
                    puffPosition2.x,
                    ArenaLayout.surfaceHeightAt(puffPosition2) +
                        projectile.altitude + 1f + index * 2f,
                    puffPosition2.y
                )
                val trailScale = when {
                    // This branch never matches, because net-gun shots produce no trail distances
                    // above.
                    projectile.sourceKind == PickupKind.NetGun -> 7f
                    projectile.rocket -> 10f + index * 4f
                    else -> 5.5f
                }
                val trailTransform = Transform3D(
                    trailPosition,
                    Vec3(0f, projectile.id * 0.8f + index, 0f),
                    Vec3(trailScale, trailScale, trailScale)
                )
                instances += SceneInstance(
                    id = "trail/${projectile.id}/$index",
                    kind = InstanceKind.Effect,
                    assetId = "model/effect",
                    previousTransform = trailTransform,
                    currentTransform = trailTransform,
                    alpha = 1f,
                    materials = mapOf(
                        "energy" to if (projectile.sourceKind == PickupKind.NetGun) {
                            "dynamic/ice"
                        } else {
                            "dynamic/effect-smoke"
                        }
                    ),
                    appearPhase = when {
                        projectile.sourceKind == PickupKind.NetGun -> 0.38f
                        // The rocket's rear puffs start fainter: 0.42, then 0.30, then 0.18.
                        projectile.rocket -> 0.42f - index * 0.12f
                        else -> 0.28f
                    }
                )
            }
        }

        addGrenadePredictors(instances, frameSnapshot, alpha, renderTime)

        frameSnapshot.pickups.filter { it.alive }.forEach { pickup ->
            val bob = sin(renderTime * 2.4f + pickup.id * 1.37f) * 4f
            val y = ArenaLayout.surfaceHeightAt(pickup.position) +
                waterHeightAt(pickup.position, renderTime) + 34f + bob
            val size = 52f
            val transform = Transform3D(
                Vec3(pickup.position.x, y, pickup.position.y),
                Vec3.ZERO,
                Vec3(size, size, size)
            )
            instances += SceneInstance(
                id = pickupIds[pickup.id],
                kind = InstanceKind.Pickup,
                assetId = when (pickup.kind) {
                    PickupKind.Surge,
                    PickupKind.DeckGun -> "model/pickup-rapid"
                    else -> "model/pickup-boost"
                },
                previousTransform = transform,
                currentTransform = transform,
                alpha = 1f,
                materials = mapOf(
                    "body" to crateBody(pickup.kind),
                    "trim" to crateTrim(pickup.kind),
                    "dark" to cratePanel(pickup.kind),
                    "energy" to crateEnergy(pickup.kind)
                )
            )
        }

        // One-shot feedback effects at each event's position, fading over their lifetime.
        frameSnapshot.events.forEach { event ->
            if (
                event.kind == FeedbackEventKind.MatchStart ||
                event.kind == FeedbackEventKind.Respawn
            ) return@forEach
            // Knockout blasts are minted whole by addKnockoutBlasts below;
            // emitting them here too would paint two fireballs per hit.
            if (BlastKind.of(event) != null) return@forEach
            // The remaining life runs from 1 at spawn to 0 at expiry. For example, 0.3 s old out
            // of a 1.2 s lifetime gives 0.75.
            val age = (1f - event.ageSec / effectLifetime(event.kind)).coerceIn(0f, 1f)
            // This is written as a negated greater-than so a NaN life, from a zero lifetime, is
            // skipped as well as an expired one.
            if (!(age > 0f)) return@forEach
            val size = effectScale(event)
            val direction = event.direction
            // The squared length is checked first so a zero direction never produces an arbitrary
            // atan2 angle.
            val yaw = if (
                event.kind == FeedbackEventKind.MuzzleFlash &&
                direction.x * direction.x + direction.y * direction.y > 0.0001f
            ) {
                // Muzzle flashes face along the shot direction.
                -atan2(direction.y, direction.x)
            } else {
                // Any other effect gets a yaw from its id that spins with age, so simultaneous
                // bursts differ.
                event.id * 0.71f + event.ageSec * 5f
            }
            val transform = Transform3D(
                Vec3(
                    event.position.x,
                    ArenaLayout.surfaceHeightAt(event.position) + effectLift(event.kind),
                    event.position.y
                ),
                Vec3(0f, yaw, 0f),
                Vec3(size, size, size)
            )
            instances += SceneInstance(
                id = "effect/${event.id}",
                kind = InstanceKind.Effect,
                assetId = effectModel(event.kind),
                previousTransform = transform,
                currentTransform = transform,
                alpha = 1f,
                materials = mapOf("energy" to effectMaterial(event.kind)),
                appearPhase = age
            )
        }
        // Blasts are added after the other effects and are given the camera eye.
        addKnockoutBlasts(instances, renderTime, resolvedCamera.eye)

        return GpuSceneFrame(
            assets = assets,
            camera = GpuCamera(
                eye = resolvedCamera.eye,
                target = resolvedCamera.target,
                fovY = resolvedCamera.fovY,
                near = resolvedCamera.near,
                far = resolvedCamera.far
            ),
            environment = atmosphere.environment,
            lights = atmosphere.lights,
            instances = instances,
            simulationTick = frameSnapshot.simulationTick,
            elapsedSeconds = renderTime,
            water = getWater(),
            vortex = vortex,
            vortexReconfig = vortexSurge(frameSnapshot, renderTime)
        )
    }
}
