package io.rennetec.render.gpu

import androidx.compose.ui.graphics.Color
import io.rennetec.boats.Boat
import io.rennetec.boats.BoatModels
import io.rennetec.game.ArenaLayout
import io.rennetec.game.ArenaTheme
import io.rennetec.game.BoatHull
import io.rennetec.game.DepthChargeAim
import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.GameConstants
import io.rennetec.game.GameFeedbackEvent
import io.rennetec.game.GameSnapshot
import io.rennetec.game.Kart
import io.rennetec.game.KartTeam
import io.rennetec.game.Obstacle
import io.rennetec.game.PickupKind
import io.rennetec.game.Projectile
import io.rennetec.game.Vector2
import io.rennetec.render.ArenaAtmosphere
import io.rennetec.render.Camera3D
import io.rennetec.render.StaticArenaMesh
import io.rennetec.render.WorldQuad
import io.rennetec.render.math.Vec3
import io.rennetec.render.water.VortexConfig
import io.rennetec.render.water.VortexSurge
import io.rennetec.render.water.WaterConfig
import io.rennetec.render.water.WaterField
import io.rennetec.render.water.WaterShaping
import io.rennetec.render.water.WaterSlope
import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Every field below is changed by createFrame without any locking, so one factory should serve a
 * single render stream, with calls made one after another.
 */
class GpuSceneFactory {

    // Premium colour trail: foam and glint materials.
    private class PremiumTrail(val foam: Map<String, String>, val glint: Map<String, String>)

    /**
     * Combined hash of the obstacle list, ArenaLayout.revision and BoatModels.revision from the
     * last asset build; assetsFor returns cachedAssets unchanged while the freshly computed key
     * still matches this value.
     */
    private var cachedArenaKey: Int? = null
    /**
     * Last built asset set; it is null until the first createFrame call, and assetsFor replaces it
     * whenever the key changes.
     */
    private var cachedAssets: GpuSceneAssets? = null
    /**
     * Water field of the most recent StaticArenaMesh. Until the first asset build it is null, and
     * waterHeightAt and waterSlopeAt then return flat water. createFrame calls assetsFor before it
     * samples any water, so within a frame the field is already present.
     */
    private var cachedWaterField: WaterField? = null
    /**
     * ArenaLayout.revision at which the atmosphere was last built; null forces a rebuild on the
     * first refreshAtmosphere call.
     */
    private var cachedAtmosphereRevision: Int? = null
    /**
     * Starts from the theme that is active when the factory is constructed; refreshAtmosphere
     * swaps in a new value whenever the arena revision moves.
     */
    private var atmosphere: ArenaAtmosphere = ArenaAtmosphere.from(ArenaLayout.active.theme)
    /**
     * A getter rather than a stored copy, so every water sample follows the current atmosphere as
     * soon as refreshAtmosphere replaces it.
     */
    private val water: WaterConfig get() = atmosphere.water
    /**
     * One default vortex configuration, shared by the spray ring radius, the surface offsets, the
     * hull dip depth and the length of the swallow envelope in vortexSurge.
     */
    private val vortex = VortexConfig()

    /**
     * World x and z of the most recent Swallowed event, kept so that the death envelope can keep
     * fading after the event has left the snapshot.
     */
    private var lastSwallowX = 0f
    private var lastSwallowZ = 0f
    /**
     * Minus Float.MAX_VALUE means no swallow has been seen yet; the age then comes out enormous
     * and the envelope stays at 0.
     */
    private var lastSwallowTime = -Float.MAX_VALUE
    /**
     * Copied from each snapshot before any instances are built; boatFor and teamMaterial read it
     * to pick the player's boat and accent colour.
     */
    private var playerBoatId: String = Boat.default.id
    /**
     * Boat id per seat, indexed by kart id; boatFor falls back to the player boat when an entry is
     * missing or blank.
     */
    private var seatBoatIds: List<String> = emptyList()

    /**
     * Each InstanceIds caches the strings "prefix + index", so ids stay identical from frame to
     * frame, which lets the renderer pair previous and current transforms, and the strings are not
     * rebuilt for every instance.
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
    /**
     * Receives each frame's feedback events in blasts.update and is read slot by slot in
     * addKnockoutBlasts to lay out the fireballs.
     */
    private val blasts = BlastTracker()

    /**
     * Wake stamps per kart id, oldest at the front; entries for karts that have left the snapshot
     * are dropped each frame by retainAll.
     */
    private val wakeTrails: MutableMap<Int, ArrayDeque<WakeStamp>> = mutableMapOf()
    // Running count of emitted wake stamps.
    private var wakeStamps = 0L
    /**
     * Render time of the previous frame, compared with the new one to detect playback that jumped
     * backwards.
     */
    private var lastWakeTime = 0f
    private val glintIds = InstanceIds("glint/")
    /**
     * Running glint counter for the current frame only; it is reset to 0 in createFrame so glint
     * ids restart at "glint/0" every frame.
     */
    private var glintSlot = 0


    /**
     * Produces the frame for one snapshot. The optional camera overrides the chase camera, and
     * when it is omitted the camera follows the interpolated player or falls back to the arena
     * overview. Each call also advances the persistent wake, blast and swallow state, so calls
     * must come in time order.
     */
    fun createFrame(
        snapshot: GameSnapshot,
        camera: Camera3D? = null
    ): GpuSceneFrame {
        // Clamped so that a snapshot alpha slightly outside 0..1 cannot extrapolate positions
        // beyond the two simulated ticks.
        val interpolationAlpha = snapshot.interpolationAlpha.coerceIn(0f, 1f)
        // Presentation pass: each kart is interpolated to its drawn pose and then confined by
        // BoatHull, for example pushed out of obstacles or drift logs, before anything else is
        // built from it.
        val visibleKarts = snapshot.karts.map { kart ->
            val renderedPosition = kart.previousPosition.lerp(kart.position, interpolationAlpha)
            val renderedAngle = interpolateAngle(
                kart.previousAngle,
                kart.angle,
                interpolationAlpha
            )
            // Altitude is blended linearly, the same way as position; angles need interpolateAngle
            // instead because they wrap.
            val renderedAltitude = kart.previousAltitude +
                (kart.altitude - kart.previousAltitude) * interpolationAlpha
            // Uses presentationTimeSec when present so that the drift logs are checked where they
            // are drawn, and otherwise the match clock.
            val confined = BoatHull.confinePresentation(
                position = renderedPosition,
                angle = renderedAngle,
                altitude = renderedAltitude,
                airborne = kart.airborne,
                obstacles = snapshot.obstacles,
                logs = ArenaLayout.driftLogs,
                elapsedSec = snapshot.presentationTimeSec ?: snapshot.matchTimeSec
            )
            // Reference equality: confinePresentation is taken to return the very same vector when
            // it leaves the pose alone, and the kart is then reused without copying. Any other
            // result, even one equal in value, takes the copy path, which gives the same drawn
            // position.
            if (confined === renderedPosition) {
                kart
            } else {
                // Both endpoints move by the same shift, so a later lerp with the same alpha lands
                // exactly on the confined point. Example: rendered (100, 0), confined (104, 0),
                // shift (4, 0); position and previousPosition both gain 4 in x, and the lerp
                // yields 104.
                val shift = confined - renderedPosition
                kart.copy(
                    position = kart.position + shift,
                    previousPosition = kart.previousPosition + shift
                )
            }
        }
        // Everything downstream reads frameSnapshot, so health bars, wakes, shields and aim aids
        // all use the confined kart positions.
        val frameSnapshot = snapshot.copy(karts = visibleKarts)
        playerBoatId = frameSnapshot.playerBoatId
        seatBoatIds = frameSnapshot.seatBoatIds
        // Runs before assetsFor so that any rebuilt arena materials and water sampling use the
        // current theme.
        refreshAtmosphere()
        // Must come before any waterHeightAt call in this frame, because it stores the water field
        // those calls sample.
        val assets = assetsFor(frameSnapshot.obstacles)
        val alpha = frameSnapshot.interpolationAlpha.coerceIn(0f, 1f)
        val player = frameSnapshot.karts.firstOrNull { it.isPlayer }
        // Chase camera built from the player interpolated with the same alpha as the hull, so the
        // camera and the boat never drift apart between ticks.
        val resolvedCamera = camera ?: run {
            if (player != null) {
                val renderPosition = player.previousPosition.lerp(player.position, alpha)
                // Only 55 percent of a jump is followed. Example: an interpolated altitude of 40
                // lifts the camera by 22, so the boat visibly rises on screen instead of the view
                // riding up with it.
                val waterLift =
                    (player.previousAltitude + (player.altitude - player.previousAltitude) * alpha) * CAMERA_JUMP_FOLLOW
                // Terrain height plus the jump lift; wave height is not included, so the camera
                // does not bob with the swell.
                val waterY = ArenaLayout.surfaceHeightAt(renderPosition) + waterLift
                val base = Camera3D.desiredChase(
                    player.copy(
                        position = renderPosition,
                        angle = interpolateAngle(player.previousAngle, player.angle, alpha)
                    )
                )
                // Eye and target rise by the same amount, which keeps the chase angle that
                // desiredChase chose.
                base.copy(
                    eye = base.eye + Vec3(0f, waterY, 0f),
                    target = base.target + Vec3(0f, waterY, 0f)
                )
            } else Camera3D.arenaOverview()
        }
        val overview = Camera3D.arenaOverview()
        // Falls back to match time plus a fraction of one 60 Hz step. Example: matchTimeSec 10 and
        // alpha 0.5 give 10 + 0.5/60, about 10.0083.
        val renderTime =
            frameSnapshot.presentationTimeSec
                ?: (frameSnapshot.matchTimeSec + alpha * FIXED_STEP_SECONDS)

        // Time ran backwards: the recorded wakes no longer apply.
        if (renderTime < lastWakeTime) wakeTrails.clear()
        // Stored after the check, so the next frame compares against this frame's time.
        lastWakeTime = renderTime

        // Fed before instances are built so that blasts started by this frame's events are laid
        // out in addKnockoutBlasts at the end of the frame.
        blasts.update(frameSnapshot.events, renderTime)
        // Glint ids are handed out in draw order, so the counter restarts every frame.
        glintSlot = 0
        // Drops wake trails of karts that are no longer in the snapshot, so a returning id starts
        // a fresh trail.
        wakeTrails.keys.retainAll(frameSnapshot.karts.mapTo(LinkedHashSet()) { it.id })

        val instances = mutableListOf<SceneInstance>()
        // Default transform for the static arena mesh; the same object serves as both previous and
        // current, so the arena never interpolates.
        val arenaParts = Transform3D()
        instances += SceneInstance(
            id = "arena/root",
            kind = InstanceKind.Static,
            modelId = "model/arena",
            previousTransform = arenaParts,
            transform = arenaParts,
            alpha = 1f,
            materialOverrides = emptyMap()
        )

        // Ripples are tiled around the camera target, the point the chase camera looks at, rather
        // than around the eye.
        addWaterRipples(
            instances,
            Vector2(resolvedCamera.target.x, resolvedCamera.target.z),
            renderTime
        )
        // Whirlpool spray, geysers and weather come before the karts; all of them depend only on
        // render time and the camera.
        addWhirlpoolSpray(instances, renderTime)
        addGeyserColumns(instances, renderTime)
        addArcticSnowfall(instances, resolvedCamera, renderTime)
        addDesertSand(instances, resolvedCamera, renderTime)

        // Dead karts still produce a hull instance, drawn as a sinking, fading wreck; every
        // overlay below is built only for live karts.
        frameSnapshot.karts.forEach { kart ->
            val dead = !kart.alive
            // The hull instance is kept in a local because iceShellInstance copies its transforms
            // to build the shell.
            val boat = kartInstance(kart, alpha, renderTime)
            instances += boat
            if (!dead) {
                // A fouled boat is drawn with an ice shell over its hull.
                if (kart.foulTimer > 0f) {
                    instances += iceShellInstance(boat, kart)
                }

                // Each add function returns early on its own condition (held depth charge, spiky
                // timer, invulnerability timer), so calling them for every kart is harmless.
                addChargedGrenade(instances, kart, alpha, renderTime)
                addSpikyMace(instances, kart, alpha, renderTime)
                addInvincibleShield(instances, kart, alpha, renderTime)
                // Every live kart gets displacement foam, regardless of speed.
                instances += displacementInstance(kart, alpha, renderTime)
                addWakeTrail(instances, kart, renderTime)
                // Health bars for every boat except the player's.
                if (!kart.isPlayer) addHealthBar(instances, kart, alpha, resolvedCamera, renderTime)
                // Shield dome drawn above the kart while shieldTimer runs.
                if (kart.shieldTimer > 0f) {
                    // Uses the raw tick positions rather than the interpolated pose, together with
                    // the water height, 34 units above the surface; kart altitude is not added, so
                    // the dome stays on the water during jumps.
                    val shieldPos = Vec3(
                        kart.position.x,
                        ArenaLayout.surfaceHeightAt(kart.position) + waterHeightAt(kart.position, renderTime) + 34f,
                        kart.position.y
                    )
                    // Built from previousPosition so that the renderer's blend carries the dome
                    // along with the hull.
                    val prevShieldPos = Vec3(
                        kart.previousPosition.x,
                        ArenaLayout.surfaceHeightAt(kart.previousPosition) + waterHeightAt(kart.previousPosition, renderTime) + 34f,
                        kart.previousPosition.y
                    )
                    // Slowly spinning shield dome that fades as the shield timer runs down.
                    val fill = (kart.shieldTimer / 5f).coerceIn(0f, 1f)
                    // Both transforms share the same time-based spin, so the dome's rotation is
                    // not blended from a zero angle.
                    instances += SceneInstance(
                        id = shieldIds[kart.id],
                        kind = InstanceKind.Effect,
                        modelId = "model/effect",
                        previousTransform = Transform3D(
                            prevShieldPos,
                            Vec3(0f, renderTime * 1.2f, 0f),
                            Vec3(170f, 130f, 170f)
                        ),
                        transform = Transform3D(
                            shieldPos,
                            Vec3(0f, renderTime * 1.2f, 0f),
                            Vec3(170f, 130f, 170f)
                        ),
                        alpha = alpha,
                        materialOverrides = mapOf("energy" to "dynamic/shield-glow"),
                        appearPhase = 0.28f + 0.34f * fill
                    )
                }
            }
        }

        // Mines are static: one transform serves as both previous and current, so they never
        // interpolate.
        frameSnapshot.mines.forEach { mine ->
            val armed = mine.armTimer <= 0f
            // Height includes the wave sample, so mines bob with the water while x and z stay
            // fixed.
            val transform = Transform3D(
                Vec3(
                    mine.position.x,
                    ArenaLayout.surfaceHeightAt(mine.position) + waterHeightAt(mine.position, renderTime),
                    mine.position.y
                ),
                Vec3(0f, mine.id * 0.9f, 0f)
            )
            // Yaw is mine.id × 0.9, a fixed per-mine rotation that varies mines against one
            // another without any spin over time.
            instances += SceneInstance(
                id = mineIds[mine.id],
                kind = InstanceKind.Static,
                modelId = "model/mine",
                previousTransform = transform,
                transform = transform,
                alpha = 1f,
                materialOverrides = mapOf(
                    "dark" to "dynamic/mine-base",
                    "hub" to "dynamic/wheel-hub",
                    "hazard" to "dynamic/mine-hazard",
                    "energy" to if (armed) "dynamic/mine-armed" else "dynamic/mine-arming",
                    "shadow" to "dynamic/mine-shadow"
                )
            )
        }

        // Drift logs are added after mines and before projectiles, following the fixed instance
        // order.
        addDriftLogs(instances, renderTime)

        // Dead projectiles are skipped entirely, trails included.
        frameSnapshot.projectiles.filter { it.alive }.forEach { projectile ->
            val yaw = atan2(projectile.velocity.y, projectile.velocity.x)
            // Projectile height is terrain plus its own altitude; the wave height is not added.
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
                // Pitch equals the flight path angle; horizontal speed is floored at 1 so a nearly
                // vertical drop still gives a defined angle. Example: vertical velocity 100 and
                // horizontal speed 300 give atan2(100, 300), about 0.32 rad.
                atan2(
                    projectile.verticalVelocity,
                    projectile.velocity.length().coerceAtLeast(1f)
                )
            }
            // The same scale is used for both transforms, so only position and pitch blend.
            val scale = projectileScale(projectile)
            // One instance per projectile, keyed by its id so that the renderer can match it
            // across frames.
            instances += SceneInstance(
                id = projectileIds[projectile.id],
                kind = InstanceKind.Projectile,
                modelId = projectileModel(projectile),
                previousTransform = Transform3D(
                    groundedPrevious,
                    Vec3(0f, -yaw, shown),
                    scale
                ),
                transform = Transform3D(
                    groundedPosition,
                    Vec3(0f, -yaw, shown),
                    scale
                ),
                alpha = alpha,
                materialOverrides = mapOf(
                    "energy" to projectileEnergy(projectile),
                    "hub" to "dynamic/wheel-hub",
                    "dark" to "dynamic/kart-dark"
                )
            )
            // Trail puffs behind the projectile, only where they stay at least 50 units
            // ahead of the boat that fired it.
            val direction = projectile.velocity.normalized()
            // A missing owner, for example a kart that has left, leaves the distance at infinity,
            // which allows every puff.
            val owner = frameSnapshot.karts.firstOrNull { it.id == projectile.ownerId }
            // Signed distance from the owner to the projectile, measured along the flight
            // direction: the dot product of their offset with the unit velocity.
            val travelledFromOwner = owner?.let {
                (projectile.position.x - it.position.x) * direction.x +
                    (projectile.position.y - it.position.y) * direction.y
            } ?: Float.POSITIVE_INFINITY
            // A puff may sit no closer than 50 units ahead of the owner. Example: a projectile 70
            // units ahead gives maxTrail 20, so the single 18-unit puff is drawn while rocket
            // puffs at 28, 54 and 80 are all skipped.
            val maxTrail = travelledFromOwner - 50f
            // Depth charges and net shots get no trail puffs; rockets get three, spaced back along
            // the path; all other shots get one.
            val trailDistances = when (projectile.sourceKind) {
                PickupKind.DepthCharge,
                PickupKind.NetGun -> emptyList()
                else -> when {
                    projectile.rocket -> listOf(28f, 54f, 80f)
                    else -> listOf(18f)
                }
            }
            // The index drives the height step, scale, yaw and appear phase of each puff, so
            // skipped puffs keep the numbering of the rest.
            trailDistances.forEachIndexed { index, rewind ->
                if (rewind > maxTrail) return@forEachIndexed
                // Each puff is placed behind the projectile by stepping back along the unit
                // direction.
                val puffPosition2 = Vector2(
                    projectile.position.x - direction.x * rewind,
                    projectile.position.y - direction.y * rewind
                )
                // Each later puff is lifted 2 more units above the projectile's altitude, so a
                // rocket's puffs rise slightly toward the tail.
                val trailPosition = Vec3(
                    puffPosition2.x,
                    ArenaLayout.surfaceHeightAt(puffPosition2) +
                        projectile.altitude + 1f + index * 2f,
                    puffPosition2.y
                )
                // Rocket puffs grow toward the tail: 10, 14 and 18 for indices 0 to 2.
                val trailScale = when {
                    projectile.sourceKind == PickupKind.NetGun -> 7f
                    projectile.rocket -> 10f + index * 4f
                    else -> 5.5f
                }
                // Yaw is seeded by projectile id plus index, so puffs of one trail do not line up.
                val trailTransform = Transform3D(
                    trailPosition,
                    Vec3(0f, projectile.id * 0.8f + index, 0f),
                    Vec3(trailScale, trailScale, trailScale)
                )
                // Trail ids are built as fresh strings each frame, because they depend on two
                // numbers and do not fit a single InstanceIds index.
                instances += SceneInstance(
                    id = "trail/${projectile.id}/$index",
                    kind = InstanceKind.Effect,
                    modelId = "model/effect",
                    previousTransform = trailTransform,
                    transform = trailTransform,
                    alpha = 1f,
                    materialOverrides = mapOf(
                        "energy" to if (projectile.sourceKind == PickupKind.NetGun) {
                            "dynamic/ice"
                        } else {
                            "dynamic/effect-smoke"
                        }
                    ),
                    appearPhase = when {
                        projectile.sourceKind == PickupKind.NetGun -> 0.38f
                        projectile.rocket -> 0.42f - index * 0.12f
                        else -> 0.28f
                    }
                )
            }
        }

        // Aim markers and arc beads are added after projectiles, so a charge in flight draws its
        // own model first and then its predicted landing.
        addGrenadePredictors(instances, frameSnapshot, alpha, renderTime)

        // Dead pickups are skipped entirely.
        frameSnapshot.pickups.filter { it.alive }.forEach { pickup ->
            val bob = sin(renderTime * 2.4f + pickup.id * 1.37f) * 4f
            // A bob of ±4 units at 2.4 rad/s, with phase offset by id × 1.37 so neighbouring
            // crates do not move in step.
            val y = ArenaLayout.surfaceHeightAt(pickup.position) +
                waterHeightAt(pickup.position, renderTime) + 34f + bob
            // The crate models are built around a unit cube, so 52 is the crate's edge length in
            // world units.
            val size = 52f
            // One transform for both endpoints, so the renderer does not interpolate the bob; it
            // advances only through render time.
            val transform = Transform3D(
                Vec3(pickup.position.x, y, pickup.position.y),
                Vec3.ZERO,
                Vec3(size, size, size)
            )
            // Keyed by pickup id so that a crate keeps its id across frames.
            instances += SceneInstance(
                id = pickupIds[pickup.id],
                kind = InstanceKind.Pickup,
                modelId = when (pickup.kind) {
                    PickupKind.Surge,
                    PickupKind.DeckGun -> "model/pickup-rapid"
                    else -> "model/pickup-boost"
                },
                previousTransform = transform,
                transform = transform,
                alpha = 1f,
                materialOverrides = mapOf(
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
            // Remaining fraction of the effect's life: 1 at birth, 0 at expiry. Example: a muzzle
            // flash (lifetime 0.42) at ageSec 0.21 gives 0.5.
            val age = (1f - event.ageSec / effectLifetime(event.kind)).coerceIn(0f, 1f)
            // Written as a negated comparison so that a NaN age is dropped as well as an expired
            // one.
            if (!(age > 0f)) return@forEach
            // effectScale grows with age, so the effect swells while appearPhase fades it.
            val size = effectScale(event)
            // Only muzzle flashes use the direction, and only when its squared length exceeds
            // 0.0001.
            val direction = event.direction
            // Other effects spin with age, phased by event id, so simultaneous effects do not
            // rotate in unison.
            val yaw = if (
                event.kind == FeedbackEventKind.MuzzleFlash &&
                direction.x * direction.x + direction.y * direction.y > 0.0001f
            ) {
                // Muzzle flashes face along the shot direction.
                -atan2(direction.y, direction.x)
            } else {
                event.id * 0.71f + event.ageSec * 5f
            }
            // Height is the terrain plus a per-kind lift without the wave sample, so effects do
            // not bob with the water.
            val transform = Transform3D(
                Vec3(
                    event.position.x,
                    ArenaLayout.surfaceHeightAt(event.position) + effectLift(event.kind),
                    event.position.y
                ),
                Vec3(0f, yaw, 0f),
                Vec3(size, size, size)
            )
            // Ids come from event ids, so one event keeps one instance over its whole lifetime.
            instances += SceneInstance(
                id = "effect/${event.id}",
                kind = InstanceKind.Effect,
                modelId = effectModel(event.kind),
                previousTransform = transform,
                transform = transform,
                alpha = 1f,
                materialOverrides = mapOf("energy" to effectMaterial(event.kind)),
                appearPhase = age
            )
        }
        // Blasts come last and need the eye, because the parts are pulled toward it and fade when
        // it is close.
        addKnockoutBlasts(instances, renderTime, resolvedCamera.eye)

        // Lights and environment come from the cached atmosphere; water and vortex configs are
        // passed alongside so the water shader matches the heights sampled here.
        return GpuSceneFrame(
            assets = assets,
            camera = GpuCamera(
                eye = resolvedCamera.eye,
                target = resolvedCamera.target,
                verticalFovDegrees = resolvedCamera.fovY,
                nearPlane = resolvedCamera.near,
                farPlane = resolvedCamera.far
            ),
            environment = atmosphere.environment,
            lights = atmosphere.lights,
            instances = instances,
            simulationTick = frameSnapshot.simulationTick,
            renderTimeSeconds = renderTime,
            water = water,
            vortex = vortex,
            vortexReconfig = vortexSurge(frameSnapshot, renderTime)
        )
    }

    /**
     * Builds the per-frame vortex parameters: the strongest whirlpool pull on the live player, and
     * a fading envelope centred on the last swallow.
     */
    private fun vortexSurge(snapshot: GameSnapshot, renderTime: Float): VortexSurge {
        // Only the last Swallowed event in the list is recorded, stamped with the current render
        // time rather than the event's own age.
        snapshot.events.lastOrNull { it.kind == FeedbackEventKind.Swallowed }?.let { event ->
            lastSwallowX = event.position.x
            lastSwallowZ = event.position.y
            lastSwallowTime = renderTime
        }
        // Seconds since the recorded swallow; with no swallow yet this is vast and the envelope
        // stays 0.
        val age = renderTime - lastSwallowTime
        // Quadratic fall-off from 1 to 0 across vortex.deathDurationSeconds. Example: halfway
        // through, linear is 0.5 and the envelope is 0.25; a negative age gives 0.
        val death = if (age < 0f || age >= vortex.deathDurationSeconds) 0f else {
            val linear = 1f - age / vortex.deathDurationSeconds
            linear * linear
        }
        // Without a live player the suction is 0 and the centre falls back to the origin.
        val player = snapshot.karts.firstOrNull { it.isPlayer && it.alive }
        // Strongest influence among all whirlpools at the player's position; no whirlpools gives
        // 0.
        val suction = if (player == null) 0f else ArenaLayout.whirlpools.maxOfOrNull { spot ->
            spot.influenceAt(player.position)
        } ?: 0f
        // The death position comes from the stored fields, so it keeps its last value after the
        // envelope reaches 0.
        return VortexSurge(
            centreX = player?.position?.x ?: 0f,
            centreZ = player?.position?.y ?: 0f,
            suction = suction,
            deathX = lastSwallowX,
            deathZ = lastSwallowZ,
            deathEnvelope = death,
        )
    }

    // Adds the instances of every live knockout blast. Detail drops when many blasts are live or
    // when the eye is close, and the total is capped at 180 instances.
    private fun addKnockoutBlasts(instances: MutableList<SceneInstance>, renderTime: Float, eye: Vec3) {
        // Count of blasts still active, used only to pick the crowd detail level.
        val live = blasts.activeCount
        // With nothing live, no blast instances are added and the card counter is never touched.
        if (live == 0) return
        // Detail factor by crowd: full for up to 2 blasts, 0.6 for 3 or 4, 0.35 beyond. Example: 3
        // live blasts lay out at 0.6 detail.
        val crowd = when { live <= 2 -> 1f; live <= 4 -> 0.6f; else -> 0.35f }
        // Counts the instances emitted by all blasts together; it serves both as the instance id
        // index and as the budget against MAX_BLAST_INSTANCES.
        var card = 0
        // Iterates every slot of the tracker; empty slots return a null kind and are passed over.
        for (i in 0 until blasts.slotCount) {
            val kind = blasts.kindAt(i) ?: continue
            val age = renderTime - blasts.startAt(i)
            // Skips slots whose blast has not started yet or has run past its kind's duration.
            if (age < 0f || age >= kind.durationSec) continue
            val x = blasts.xAt(i)
            val z = blasts.zAt(i)
            val seed = blasts.seedAt(i)
            val position = Vector2(x, z)
            // Terrain height at the blast's ground point; a value at or below 0 is treated as
            // water.
            val height = ArenaLayout.surfaceHeightAt(position)
            // Over water the blast sits on the moving water surface.
            val baseY = height + if (height <= 0f) waterHeightAt(position, renderTime) else 0f
            // Vector from the blast's base to the eye, used both to pull layers toward the camera
            // and to measure closeness.
            val toEyeX = eye.x - x
            val toEyeY = eye.y - baseY
            val toEyeZ = eye.z - z
            // Floored at 1 so that the normalisation below never divides by zero when the eye sits
            // on the blast.
            val toEye = sqrt(toEyeX * toEyeX + toEyeY * toEyeY + toEyeZ * toEyeZ).coerceAtLeast(1f)
            val nx = toEyeX / toEye
            val ny = toEyeY / toEye
            val nz = toEyeZ / toEye
            // A blast nearer than 320 units is capped at 0.7 detail. Example: crowd 1 at distance
            // 200 gives 0.7; crowd 0.35 stays at 0.35.
            val lod = if (toEye < CLOSE_BLAST_DISTANCE) minOf(crowd, CLOSE_BLAST_DETAIL) else crowd
            // The choreography calls back once per part with an offset, a size, a spin and a dim
            // factor; the callback turns each into an instance.
            BlastChoreography.layout(kind, age, seed, lod) { part, ox, oy, oz, sx, sy, sz, spin, dim ->
                if (card >= MAX_BLAST_INSTANCES) return@layout
                // Parts are shifted toward the eye by a per-part distance, so that, for example,
                // the flash (8) stays in front of smoke (0) placed at the same offset.
                val pull = blastLayer(part)
                val px = x + ox + nx * pull
                val py = baseY + oy + ny * pull
                val pz = z + oz + nz * pull
                // Ball parts fade out as the eye gets near or inside them.
                val model = blastModel(part)
                val light: Float
                if (model == "model/blast-ball") {
                    val ex = px - eye.x
                    val ey = py - eye.y
                    val ez = pz - eye.z
                    // Distance from the eye to the surface of the ball, taking half the largest
                    // scale as its radius.
                    val clear = sqrt(ex * ex + ey * ey + ez * ez) - max(sx, max(sy, sz)) * 0.5f
                    // Ramps from 0 to full strength over 70 units of clearance. Example: eye 100
                    // away from a ball sized 80 gives clearance 60 and light 60/70, about 0.86 ×
                    // dim.
                    light = dim * (clear / NEAR_CAMERA_FADE).coerceIn(0f, 1f)
                    // Parts almost invisible near the eye are not emitted at all.
                    if (light < 0.01f) return@layout
                } else {
                    light = dim
                }
                // Blast parts are static per frame; they move only through age, so the same
                // transform is used for both endpoints.
                val transform = Transform3D(
                    Vec3(px, py, pz),
                    if (part == BlastPart.Debris) Vec3(spin * 1.3f, spin, spin * 0.7f)
                    else Vec3(0f, spin, 0f),
                    Vec3(sx, sy, sz),
                )
                // Ids follow emission order rather than blast identity, so the same id may refer
                // to different parts from one frame to the next.
                instances += SceneInstance(
                    id = blastIds.get(card++),
                    kind = InstanceKind.Effect,
                    modelId = model,
                    previousTransform = transform,
                    transform = transform,
                    alpha = 1f,
                    materialOverrides = blastMaterials(part),
                    opacity = light,
                )
            }
        }
    }

    /**
     * Maps each blast part to one of the three blast models, or to the shared spray and octahedron
     * effect models; all of them are registered in modelDefinitions.
     */
    private fun blastModel(part: BlastPart): String = when (part) {
        BlastPart.Flash, BlastPart.Core, BlastPart.Fire, BlastPart.Ember, BlastPart.Smoke,
        BlastPart.Plume -> "model/blast-ball"
        BlastPart.Debris -> "model/blast-chunk"
        BlastPart.Shock, BlastPart.WaterRing -> "model/blast-ring"
        BlastPart.Spray -> "model/effect-spray"
        BlastPart.Spark -> "model/effect"
        BlastPart.Stem, BlastPart.CapFire, BlastPart.CapSmoke -> "model/blast-ball"
    }

    /**
     * Each part gets a single energy override; stem and cap parts reuse the fire and smoke looks.
     */
    private fun blastMaterials(part: BlastPart): Map<String, String> = when (part) {
        BlastPart.Flash -> BLAST_FLASH_MATERIALS
        BlastPart.Core -> BLAST_CORE_MATERIALS
        BlastPart.Fire, BlastPart.CapFire -> BLAST_FIRE_MATERIALS
        BlastPart.Ember -> BLAST_EMBER_MATERIALS
        BlastPart.Smoke, BlastPart.Stem, BlastPart.CapSmoke -> BLAST_SMOKE_MATERIALS
        BlastPart.Plume -> BLAST_PLUME_MATERIALS
        BlastPart.Shock -> BLAST_SHOCK_MATERIALS
        BlastPart.WaterRing, BlastPart.Spray -> BLAST_WATER_MATERIALS
        BlastPart.Debris -> BLAST_DEBRIS_MATERIALS
        BlastPart.Spark -> BLAST_SPARK_MATERIALS
    }

    // How far a part sits off the surface along the line to the camera.
    private fun blastLayer(part: BlastPart): Float = when (part) {
        // Flash and core sit nearest the eye, then fire, spark and ember, then rings; smoke,
        // debris and spray stay in place.
        BlastPart.Flash -> 8f
        BlastPart.Core -> 6f
        BlastPart.Spark -> 3f
        BlastPart.Fire, BlastPart.CapFire -> 4f
        BlastPart.Ember -> 2f
        BlastPart.Shock, BlastPart.WaterRing -> 1f
        BlastPart.Smoke, BlastPart.Plume, BlastPart.Debris, BlastPart.Spray -> 0f
        BlastPart.Stem, BlastPart.CapSmoke -> 0f
    }

    /**
     * Rebuilds the atmosphere only when ArenaLayout.revision has changed since the last build; it
     * is called from createFrame and again from assetsFor.
     */
    private fun refreshAtmosphere() {
        val revision = ArenaLayout.revision
        val cached = cachedAtmosphereRevision
        // Both checks are needed: null means the atmosphere has never been refreshed, and any
        // other mismatch means the arena changed.
        if (cached == null || cached != revision) {
            atmosphere = ArenaAtmosphere.from(ArenaLayout.active.theme)
            cachedAtmosphereRevision = revision
        }
    }

    /**
     * Wave height at a ground point, combining the water config with the static field's energy
     * there; it is 0 before the first asset build.
     */
    private fun waterHeightAt(position: Vector2, renderTime: Float): Float {
        val field = cachedWaterField ?: return 0f
        return water.heightAt(position.x, position.y, renderTime, field.energyAt(position.x, position.y))
    }

    /**
     * Returns the GPU asset set for the current arena, rebuilding the arena mesh, the materials
     * and the boat model tables only when the cache key changes.
     */
    private fun assetsFor(obstacles: List<Obstacle>): GpuSceneAssets {
        // Int arithmetic wraps on overflow, which only scrambles the key further; any change to
        // the obstacles, the arena revision or the boat model revision produces a new key.
        val key = ((obstacleKey(obstacles) * 31 + ArenaLayout.revision) * 31 + BoatModels.revision)
        // Cache hit: the same asset object is returned, so the renderer can recognise unchanged
        // assets by their id.
        cachedAssets?.let { cached ->
            if (cachedArenaKey == key) return cached
        }
        // Refreshed here as well because the arena materials and the water field below depend on
        // the current theme.
        refreshAtmosphere()
        // Builds the static geometry for the given obstacles; its quads become the arena mesh and
        // its water field feeds every wave sample.
        val staticMesh = StaticArenaMesh(obstacles)
        val arena = arenaMesh(staticMesh)
        // Kept for waterHeightAt.
        cachedWaterField = staticMesh.waterField
        // Library meshes plus the arena mesh under its own id.
        val meshes = GpuMeshLibrary.meshes() + (arena.id to arena)
        val dynamic = dynamicMaterials()

        // Each arena primitive's material id ends in its ARGB colour, written in hex.
        val arenaMaterials = arena.primitives.associate { primitive ->
            val argb = primitive.materialId.substringAfterLast('/').toLong(16).toInt()
            // Each arena material is rebuilt from its id alone: colour from the hex suffix, shade
            // and vortex flag from the middle segment. This depends on the format written by
            // arenaMaterialId. Example: "ff3366cc" parsed as a Long and converted with toInt
            // becomes the negative Int 0xFF3366CC, keeping every bit.
            primitive.materialId to materialForArenaColor(
                id = primitive.materialId,
                argb = argb,
                waterShade = arenaWaterShade(primitive.materialId),
                vortex = arenaIsVortex(primitive.materialId),
            )
        }
        // Map addition keeps the right-hand value on a clash, so an arena material would replace a
        // dynamic one that has the same id.
        val materials = dynamic + arenaMaterials

        // Boat assets are collected into separate maps and merged in last, so their entries
        // override library meshes and materials that share an id.
        val boatMeshes = HashMap<String, IndexedMesh>()
        val boatMaterials = HashMap<String, GpuMaterial>()
        val boatTextures = HashMap<String, GpuTexture>()
        val boatModels = HashMap<String, ModelDefinition>()
        // Models loaded later replace earlier entries that share a mesh, material or texture id.
        for ((id, model) in BoatModels.loaded) {
            boatMeshes.putAll(model.meshes)
            boatMaterials.putAll(model.materials)
            boatTextures.putAll(model.textures)
            boatModels[model.model.id] = model.model
            // Slot model: the same parts with every material slot renamed to "body", so a single
            // "body" override (wreck, frozen or ice shell materials) repaints the whole authored
            // hull.
            val slotId = BoatModels.slotModelId(id)
            boatModels[slotId] = ModelDefinition(
                id = slotId,
                parts = model.model.parts.map { it.copy(materialSlot = "body") },
            )
        }
        // Final tables: boat meshes, materials and models are added on top of the library and
        // arena entries.
        val meshesFinal = meshes + boatMeshes
        val materialsFinal = materials + boatMaterials
        val modelsFinal = modelDefinitions() + boatModels
        // The id embeds the cache key, so every rebuilt asset set carries a distinct id.
        val assets = GpuSceneAssets(
            id = "boat-brawl-v42-glb-boats-$key",
            meshes = meshesFinal,
            materials = materialsFinal,
            models = modelsFinal,
            textures = boatTextures,
        )
        // The key and the assets are stored together, so the next call with the same inputs
        // returns this set.
        cachedArenaKey = key
        cachedAssets = assets
        return assets
    }

    /**
     * Tilts the hull to the terrain slope under it: roll from the gradient across the heading,
     * pitch from the gradient along it, and yaw as minus the heading.
     */
    private fun chassisRotation(position: Vector2, angle: Float): Vec3 {
        // Gradient of the terrain height; its y component pairs with world z.
        val g = ArenaLayout.surfaceGradientAt(position)
        // Flat ground, water included when its gradient is zero, gives pure yaw with no tilt.
        if (g.x == 0f && g.y == 0f) return Vec3(0f, -angle, 0f)
        // Unit heading in x and z.
        val f = Vec3(cos(angle), 0f, sin(angle))
        // Component of the gradient across the heading; it drives the roll.
        val side = g.y * f.x - g.x * f.z
        val forward = g.y * f.z + g.x * f.x
        // Example: heading 0 and gradient (0.1, 0): side is 0 and forward is 0.1, so the pitch is
        // atan(0.1), about 0.0997 rad, with no roll.
        return Vec3(-atan(side), -angle, atan(forward))
    }

    /**
     * Layers dynamic tilt on the base rotation: turn bank, drift lean, speed and boost pitch,
     * impact nose-down, whirlpool spin and lean, wave-following tilt and an idle sway. x carries
     * roll and z carries pitch, matching chassisRotation.
     */
    private fun hullMotion(kart: Kart, base: Vec3, time: Float, onWater: Boolean): Vec3 {
        // Yaw rate per second, taken over one 60 Hz frame.
        val angularVelocity = normalizedAngleDelta(kart.angle - kart.previousAngle) / 0.016666668f
        // Bank input clamped to ±0.32. Example: a heading change of 0.05 rad per tick is 3 rad/s,
        // giving 0.51, which is clamped to 0.32.
        val turn = (angularVelocity * 0.17f).coerceIn(-0.32f, 0.32f)
        // Turn bank scales with speed, so a kart spinning in place barely leans; drifting adds up
        // to 0.30 in the drift direction.
        val bank = turn * kart.speedRatio + kart.driftAmount * kart.driftDirection * 0.30f
        // Nose-up pitch grows with speed and boost; an impact tips the nose down by up to 0.16.
        val pitch = kart.speedRatio * 0.085f + kart.boostAmount * 0.055f - kart.impactAmount * 0.16f
        // The idle sway runs at full strength at rest and falls to a quarter of it at full speed.
        val calm = 1f - kart.speedRatio * 0.75f
        // Sway phase offset by kart id, so neighbouring boats do not rock in step.
        val wave = time * 2.1f + kart.id * 1.7f
        // Only hulls afloat feel whirlpools; the strongest one wins.
        val influence = if (onWater) ArenaLayout.whirlpools.maxByOrNull { it.influenceAt(kart.position) } else null
        val suction = influence?.influenceAt(kart.position) ?: 0f
        // Influence below 0.05 is ignored, and anything above it counts from zero, so the effect
        // starts smoothly at the edge.
        val whirlpool = (suction - 0.05f).coerceAtLeast(0f)
        val direction = if (influence?.clockwise == true) 1f else -1f
        // Roll toward the whirlpool's direction of spin, up to 0.52 per unit of influence past the
        // threshold.
        val spin = whirlpool * 0.52f * direction
        // Lean proportional to the cosine between the heading and the direction to the centre: a
        // bow pointing at the centre leans fully, a beam-on hull does not lean.
        val inward = if (influence != null && whirlpool > 0f) {
            val toCenter = Vector2(influence.centerX - kart.position.x, influence.centerZ - kart.position.y)
            val distance = toCenter.length().coerceAtLeast(1f)
            val forward = cos(kart.angle) * toCenter.x + sin(kart.angle) * toCenter.y
            whirlpool * 0.24f * (forward / distance)
        } else 0f
        // On water the hull follows the local wave slope, projected onto its heading for pitch and
        // onto the perpendicular for roll.
        val following = if (onWater) {
            val slope = waterSlopeAt(kart.position, time)
            val forwardX = cos(kart.angle)
            val forwardZ = sin(kart.angle)
            val pitchAlongMotion = slope.alongX * forwardX + slope.alongZ * forwardZ
            val rollAlongMotion = slope.alongX * -forwardZ + slope.alongZ * forwardX
            // Wave tilt gain of 4.4, reduced by up to 22 percent at full speed.
            val scale = HULL_WAVE_TILT * (1f - kart.speedRatio * 0.22f)
            Vec3(rollAlongMotion * scale, 0f, -pitchAlongMotion * scale)
        } else Vec3.ZERO
        // Yaw passes through unchanged; every effect adds to roll or pitch only.
        return Vec3(
            base.x + bank + following.x + spin + sin(wave * 0.83f) * 0.035f * calm,
            base.y,
            base.z + pitch + following.z + inward + sin(wave) * 0.028f * calm
        )
    }

    /**
     * Wave slope at a ground point; flat until the first asset build provides a water field.
     */
    private fun waterSlopeAt(position: Vector2, time: Float): WaterSlope {
        val field = cachedWaterField ?: return WaterSlope(0f, 0f)
        return water.slopeAt(position.x, position.y, time, field.energyAt(position.x, position.y))
    }

    /**
     * Wraps an angle difference into −π..π. Example: 5 rad becomes 5 − 2π, about −1.283.
     */
    private fun normalizedAngleDelta(value: Float): Float {
        val tau = TWO_PI
        // Kotlin's % keeps the sign of the dividend, so both of the corrections below are needed.
        var angle = value % tau
        if (angle > PI.toFloat()) angle -= tau
        if (angle < -PI.toFloat()) angle += tau
        return angle
    }

    /**
     * Tiles drifting foam ripples over a 7 × 7 grid of 360-unit cells centred on the focus cell;
     * only ripples that land on Road cells are drawn, so at most 49 are emitted.
     */
    private fun addWaterRipples(instances: MutableList<SceneInstance>, focus: Vector2, time: Float) {
        // Cell index that contains the focus; the loop spans three cells on each side of it.
        val minX = floor(focus.x / RIPPLE_SPACING).toInt()
        val minY = floor(focus.y / RIPPLE_SPACING).toInt()
        var index = 0
        // Each grid cell gets one ripple, seeded from its cell coordinates, so a ripple keeps its
        // motion as the camera moves.
        for (x in minX-3..minX+3) for (y in minY-3..minY+3) {
            // Per-tile hash seeds the ripple's phase, drift offset, scale and yaw.
            val seed = x * 73856093 xor y * 19349663
            // Position in the ripple's cycle: a per-cell offset plus time × 0.085, so each cycle
            // lasts about 11.8 seconds.
            val age = (time * 0.085f + ((seed ushr 6) and 1023).toFloat()/1023f) % 1f
            // During one cycle a ripple drifts 0.93 of a cell in x and 0.37 in y, plus a fixed
            // jitter of −32 to +31 units.
            val px = x * RIPPLE_SPACING + age * RIPPLE_SPACING*0.93f + (((seed ushr 17) and 63) - 32)
            val py = y * RIPPLE_SPACING + age * RIPPLE_SPACING*0.37f + (((seed ushr 23) and 63) - 32)
            // Ripples whose point lies outside the grid or on a cell that is not Road are skipped.
            if ((px/ArenaLayout.CELL).toInt() !in 0 until ArenaLayout.COLS || (py/ArenaLayout.CELL).toInt() !in 0 until ArenaLayout.ROWS || ArenaLayout.cellKinds[(px/ArenaLayout.CELL).toInt()][(py/ArenaLayout.CELL).toInt()] != ArenaLayout.CellKind.Road) continue
            // Fade in and out over the cycle: 0 at both ends and 1 halfway through.
            val fade = sin(age*PI.toFloat())
            // Size factor between 0.55 and 1.25 per cell.
            val scale = 0.55f + ((seed ushr 11) and 31)/31f * 0.7f
            // Sits 2.2 units above the local wave height.
            val p = Vector2(px, py); val surface = ArenaLayout.surfaceHeightAt(p) + waterHeightAt(p, time) + 2.2f
            // Fixed yaw within ±0.25 rad; the length along z breathes by ±12 percent over time.
            val t = Transform3D(Vec3(px, surface, py), Vec3(0f, ((seed ushr 3) and 31)/31f*0.5f-0.25f, 0f), Vec3(scale, 1f, scale*(0.80f+sin(time*1.4f+(seed and 15))*0.12f)))
            // Ids follow emission order, so skipped cells shift the numbering; previous and
            // current transforms are equal, so the shift is not blended.
            instances += SceneInstance(
                id = rippleIds.get(index++), kind = InstanceKind.Effect,
                modelId = "model/ripple", previousTransform = t, transform = t,
                alpha = 1f, materialOverrides = mapOf("energy" to "dynamic/ripple-foam"),
                opacity = fade * 0.82f,
            )
        }
    }

    /**
     * Rings of foam streaks circling each whirlpool: 4 rings × 7 spokes per pool.
     */
    private fun addWhirlpoolSpray(instances: MutableList<SceneInstance>, time: Float) {
        var i = 0
        for (pool in ArenaLayout.whirlpools) {
            val direction = if (pool.clockwise) 1f else -1f
            // Base rotation angle; its sign follows the whirlpool's direction.
            val angle = time * 2.1f * direction
            // Ring radii are scaled to the vortex mesh rather than to the raw whirlpool radius.
            val vortexRadius = pool.radius * vortex.meshRadiusScale
            // Ring t runs from 0 to 1 in thirds.
            for (ring in 0..3) {
                val t = ring / 3f
                // Radius from 0.22 to 0.90 of the vortex radius. Example: t = 1/3 gives 0.447 ×
                // radius.
                val r = vortexRadius * (0.22f + t * 0.68f)
                // Height follows the vortex surface profile at the same radial fraction, plus the
                // wave height at the centre and a small lift, so the streaks ride the funnel.
                val y = 0.45f + vortex.surfaceOffsetAt(0.22f + t * 0.68f) + waterHeightAt(Vector2(pool.centerX, pool.centerZ), time) + 1.6f
                for (j in 0..6) {
                    // Spokes are spaced 2π/7 apart; inner rings turn faster.
                    val ring0 = angle * (1.55f + (1f - t)*0.9f) + j*0.8975979f
                    val x = pool.centerX + cos(ring0)*r
                    val z = pool.centerZ + sin(ring0)*r
                    // Yaw of −angle + π/2 lays each streak tangent to its ring; the ring tilt
                    // grows with t, and opacity falls from 0.42 on the inner ring to 0.30 on the
                    // outer.
                    val transform = Transform3D(Vec3(x, y, z), Vec3(0.18f+t*0.12f, -ring0+PI.toFloat()*0.5f, 0.08f), Vec3(0.85f+t*0.20f, 1f, 0.55f))
                    // Sequential ids across all pools, so the order of the whirlpools fixes which
                    // id belongs to which streak.
                    instances += SceneInstance(
                        id = vortexFoamIds.get(i++), kind = InstanceKind.Effect,
                        modelId = "model/ripple", previousTransform = transform, transform = transform,
                        alpha = 1f, materialOverrides = mapOf("energy" to "dynamic/wake-foam"),
                        opacity = 0.42f - t * 0.12f,
                    )
                }
            }
        }
    }

    /**
     * Draws every drift log where its motion path puts it at the current time.
     */
    private fun addDriftLogs(instances: MutableList<SceneInstance>, time: Float) {
        for ((index, log) in ArenaLayout.driftLogs.withIndex()) {
            // Position and heading come from the log itself, so the drawn log matches what
            // BoatHull was given in createFrame.
            val p = log.positionAt(time); val yaw = log.headingAt(time)
            // Bobs ±2.4 units on the wave height, phased by the log's own phase and its index.
            val y = ArenaLayout.surfaceHeightAt(p) + waterHeightAt(p, time) + sin(time * 1.35f + log.phase + index) * 2.4f
            // The model is DRIFT_LOG_MESH_LENGTH long and DRIFT_LOG_MESH_DIAMETER across, so
            // dividing gives the world size. Example: length 236 gives an x scale of 2.0.
            val t = Transform3D(Vec3(p.x, y, p.y), Vec3(0f, yaw, 0f), Vec3(log.length/DRIFT_LOG_MESH_LENGTH, log.radius*2f/DRIFT_LOG_MESH_DIAMETER, log.radius*2f/DRIFT_LOG_MESH_DIAMETER))
            // Ids follow the log's index in ArenaLayout.driftLogs.
            instances += SceneInstance(
                id = driftLogIds.get(index), kind = InstanceKind.Static, modelId = "model/drift-log",
                materialOverrides = mapOf("body" to "dynamic/log-bark", "dark" to "dynamic/log-bark-dark", "hub" to "dynamic/log-heartwood", "trim" to "dynamic/log-ring"),
                previousTransform = t, transform = t, alpha = 1f,
            )
        }
    }

    /**
     * Per geyser: one column, one vent ring and eight steam puffs, 10 instances, all numbered from
     * a single running index.
     */
    private fun addGeyserColumns(instances: MutableList<SceneInstance>, time: Float) {
        // Shared across all geysers, so each geyser occupies ten consecutive ids.
        var index = 0
        for (geyser in ArenaLayout.geysers) {
            // Eruption intensity at this moment, used to grow the column and to strengthen the
            // steam.
            val active = geyser.intensityAt(time)
            // Column height from 340 at rest to 600 at full intensity. Example: intensity 0.5
            // gives 470.
            val height = GEYSER_COLUMN_BASE + active * GEYSER_COLUMN_PULSE
            // Column width from 0.52 to 0.70 of the geyser's radius.
            val width = geyser.radius * (0.52f + active * 0.18f)
            // The base sits 8 units above the local wave height.
            val surface = ArenaLayout.surfaceHeightAt(geyser.center)+waterHeightAt(geyser.center,time)+8f
            val spin = time * 1.65f
            val column = Transform3D(Vec3(geyser.centerX, surface, geyser.centerZ), Vec3(0f, spin, 0f), Vec3(width, height, width))
            instances += SceneInstance(
                id = geyserColumnIds.get(index++), kind = InstanceKind.Effect, modelId = "model/geyser-column",
                materialOverrides = mapOf("energy" to "dynamic/geyser-core", "trim" to "dynamic/geyser-steam"),
                previousTransform = column, transform = column, alpha = 1f, opacity = 0.72f + active * 0.28f,
            )

            // The vent ring pulses between 0.99 and 1.11 of the radius, phased by the geyser's own
            // phase.
            val pulse = 1.05f + sin(time * 3.1f + geyser.phaseSec) * 0.06f
            // Counter-rotates at 0.4 of the column's spin.
            val vent = Transform3D(
                Vec3(geyser.centerX, surface + 2f, geyser.centerZ), Vec3(0f, -spin * 0.4f, 0f),
                Vec3(geyser.radius * pulse, 1f, geyser.radius * pulse),
            )
            instances += SceneInstance(
                id = geyserColumnIds.get(index++), kind = InstanceKind.Effect, modelId = "model/geyser-vent",
                materialOverrides = mapOf("energy" to "dynamic/geyser-vent"),
                previousTransform = vent, transform = vent, alpha = 1f, opacity = 0.82f,
            )

            // Eight puffs staggered an eighth of a cycle apart.
            for (i in 0..7) {
                // Each puff cycles every 1/0.48, about 2.08 seconds, from the base to the top.
                val progress = ((time * 0.48f + i / 8f + geyser.phaseSec * 0.07f) % 1f)
                val angle = spin * 1.4f + i * PI.toFloat() * 2f / 8f
                // Rises from 12 above the surface to 1.08 × the column height.
                val y = surface + 12f + progress * height * 1.08f
                // Spreads outward from 0.18 to 0.90 of the column width as it rises.
                val spread = width * (0.18f + progress * 0.72f)
                // Shrinks as it rises, from 0.60 to 0.22 of the column width, while stretching
                // vertically.
                val size = (0.22f + (1f - progress) * 0.38f) * width
                val transform = Transform3D(
                    Vec3(geyser.centerX + cos(angle) * spread, y, geyser.centerZ + sin(angle) * spread),
                    Vec3(0f, angle, 0.15f), Vec3(size, size*(1.4f+progress*1.8f), size),
                )
                // Opacity fades with height and is scaled by 0.7 to 1.0 with intensity.
                instances += SceneInstance(
                    id = geyserColumnIds.get(index++), kind = InstanceKind.Effect,
                    modelId = "model/effect-spray", previousTransform = transform, transform = transform,
                    alpha = 1f, materialOverrides = mapOf("energy" to "dynamic/geyser-steam"),
                    opacity = (0.55f - progress * 0.42f) * (0.7f + active * 0.3f),
                )
            }
        }
    }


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
        // Only arenas whose dressing is Arctic get snow.
        if (ArenaLayout.active.theme.dressing != ArenaTheme.Dressing.Arctic) return
        val eye = camera.eye
        val flakesPerLayer = 28
        // 84 flakes, split into three depth layers by index modulo 3.
        for (index in 0 until flakesPerLayer * 3) {
            val layer = index % 3
            // Half-width of each layer's volume around the eye: 240 near, 640 middle, 1180 far.
            val volume = when (layer) { 0 -> 240f; 1 -> 640f; else -> 1180f }
            // Vertical extent of 1.15 × the half-width; flakes wrap within half of that above and
            // below the eye.
            val cloud = volume * 1.15f
            // Stable per-flake seeds without stored RNG state.
            val seed = index * 1103515245 + 12345
            // Three 10-bit fields of the seed, each scaled to 0..1, give the flake's start offset.
            val rx = ((seed ushr 3) and 0x3FF) / 1023f
            val ry = ((seed ushr 13) and 0x3FF) / 1023f
            val rz = ((seed ushr 23) and 0x3FF) / 1023f
            // Fall speed between 78 and 109 units per second.
            val fall = 78f + (seed and 0x1F)
            // Horizontal drift of 22 plus a masked value of at most 27 units per second.
            val drift = 22f + ((seed ushr 5) and 0x1B)
            // Wrapping keeps each flake inside the eye's volume however far the camera travels.
            val x = wrapAround(eye.x + (rx - 0.5f) * volume * 2f + renderTime * drift, eye.x, volume)
            // Falls with time and wraps back to the top of the cloud.
            val y = wrapAround(
                eye.y + cloud * 0.55f - renderTime * fall - ry * cloud,
                eye.y,
                cloud * 0.5f,
            )
            // Drift in z is 0.35 of the x drift, so the snow slants.
            val z = wrapAround(eye.z + (rz - 0.5f) * volume * 2f + renderTime * drift * 0.35f, eye.z, volume)
            // seed % 5 takes the sign of the seed, which can be negative after Int wraparound, so
            // near flakes range from 2.4 to 10.4.
            val size = when (layer) { 0 -> 6.4f + (seed % 5); 1 -> 4.2f; else -> 2.6f }
            val tilt = renderTime * 0.7f + index * 0.13f
            val transform = Transform3D(
                position = Vec3(x, y, z),
                rotation = Vec3(tilt, renderTime * 1.1f, 0.2f),
                scale = Vec3(size, size * 1.35f, size),
            )
            // Opacity falls with depth: 0.58, 0.36 and 0.18 by layer.
            instances += SceneInstance(
                id = snowIds.get(index),
                kind = InstanceKind.Effect,
                modelId = "model/effect-sparkle",
                previousTransform = transform,
                transform = transform,
                alpha = 1f,
                materialOverrides = mapOf("energy" to "dynamic/ice-trim"),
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
        // Only arenas whose dressing is Desert get sand.
        if (ArenaLayout.active.theme.dressing != ArenaTheme.Dressing.Desert) return
        val eye = camera.eye
        val motesPerLayer = 24
        // 72 motes in three depth layers by index modulo 3.
        for (index in 0 until motesPerLayer * 3) {
            val layer = index % 3
            val volume = when (layer) { 0 -> 220f; 1 -> 580f; else -> 1040f }
            // Sand stays low: its vertical wrap range is far smaller than that of snow.
            val cloud = volume * 0.55f
            val seed = index * 1103515245 + 54321
            val rx = ((seed ushr 3) and 0x3FF) / 1023f
            val ry = ((seed ushr 13) and 0x3FF) / 1023f
            val rz = ((seed ushr 23) and 0x3FF) / 1023f
            // Gust speed between 96 and 127 units per second.
            val gust = 96f + (seed and 0x1F)
            // Rise of 10 plus a masked 0, 4, 32 or 36.
            val rise = 10f + ((seed ushr 7) and 0x24)
            val x = wrapAround(eye.x + (rx - 0.5f) * volume * 2f + renderTime * gust, eye.x, volume)
            // Height tracks a fraction of the eye height plus the rise, a random band of 0 to 18
            // and a ±5 sway, wrapped around 0.42 × eye height. Example: layer 0 has cloud 121, so
            // the wrap half-range is about 54.5.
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
            // seed % 4 can be negative, so near motes range from 2.8 to 8.8.
            val size = when (layer) { 0 -> 5.8f + (seed % 4); 1 -> 3.6f; else -> 2.2f }
            // Stretched 2.4 wide and 0.42 tall into flat streaks.
            val transform = Transform3D(
                position = Vec3(x, y, z),
                rotation = Vec3(0.15f, renderTime * 0.4f + index * 0.09f, 0.08f),
                scale = Vec3(size * 2.4f, size * 0.42f, size),
            )
            instances += SceneInstance(
                id = sandIds.get(index),
                kind = InstanceKind.Effect,
                modelId = "model/effect-sparkle",
                previousTransform = transform,
                transform = transform,
                alpha = 1f,
                materialOverrides = mapOf("energy" to "dynamic/sand-dust"),
                opacity = when (layer) { 0 -> 0.28f; 1 -> 0.16f; else -> 0.08f },
            )
        }
    }

    /** Wraps [value] into [center ± half] so particles stream across the camera's volume. */
    private fun wrapAround(value: Float, center: Float, half: Float): Float {
        // Full width of the wrap window.
        val span = half * 2f
        // A window of 1 unit or less collapses to the centre.
        if (span <= 1f) return center
        // Fractional position within the window. Example: value 1300, centre 0 and half 1000 give
        // t = 2300/2000 = 1.15, which becomes 0.15 and maps to −700.
        var t = (value - (center - half)) / span
        t -= kotlin.math.floor(t)
        if (t < 0f) t += 1f
        // Maps the fraction back onto center − half .. center + half.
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
        // Nothing is drawn once the spiky timer reaches zero.
        if (kart.spikyTimer <= 0f) return
        val spikeCount = MACE_SPIKE_COUNT
        val orbitRadius = MACE_ORBIT_RADIUS
        // Shared orbit angle, spinning at 7.4 rad/s.
        val angle = renderTime * MACE_SPIN_RAD_PER_SEC
        // Spikes circle 28 units above the kart's water-surface height plus its altitude.
        val bobbing = ArenaLayout.surfaceHeightAt(kart.position) +
            waterHeightAt(kart.position, renderTime) +
            kart.altitude + 28f
        val previousBobbing = ArenaLayout.surfaceHeightAt(kart.previousPosition) +
            waterHeightAt(kart.previousPosition, renderTime) +
            kart.previousAltitude + 28f
        // Spikes evenly spaced 2π/10 apart. Example: spike 3 is offset by about 1.885 rad.
        for (spike in 0 until spikeCount) {
            val spikeAngle = angle + spike * TWO_PI / spikeCount
            // The previous angle trails by 0.12333334 radians of spin, so interpolating from
            // previousTransform to transform shows the orbit turning.
            val previousAngle = angle - 0.12333334f + spike * TWO_PI / spikeCount
            // Id index kart.id × 10 + spike gives each kart a block of 10 consecutive ids.
            instances += SceneInstance(
                id = maceSpikeIds.get(kart.id * spikeCount + spike),
                kind = InstanceKind.Effect,
                modelId = "model/mace-spike",
                previousTransform = spikyMacePose(
                    radius = orbitRadius,
                    px = kart.previousPosition.x,
                    pz = kart.previousPosition.y,
                    yaw = previousAngle,
                    y = previousBobbing,
                ),
                transform = spikyMacePose(
                    radius = orbitRadius,
                    px = kart.position.x,
                    pz = kart.position.y,
                    yaw = spikeAngle,
                    y = bobbing,
                ),
                alpha = alpha,
                materialOverrides = mapOf("hazard" to "dynamic/mine-hazard"),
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
        // Nothing is drawn once the invulnerability timer reaches zero.
        if (kart.invulnerabilityTimer <= 0f) return
        // Fades only during the last 0.18 seconds. Example: 0.09 seconds remaining gives opacity
        // 0.5.
        val fade = if (kart.invulnerabilityTimer < INVINCIBLE_FADE_SEC) {
            (kart.invulnerabilityTimer / INVINCIBLE_FADE_SEC).coerceIn(0f, 1f)
        } else {
            1f
        }
        // One bubble per kart, blended between the previous and current tick poses.
        instances += SceneInstance(
            id = invincibleRingIds.get(kart.id),
            kind = InstanceKind.Effect,
            modelId = "model/invincible-bubble",
            previousTransform = bubbleAt(
                renderTime = renderTime,
                xz = INVINCIBLE_BUBBLE_XZ,
                y = INVINCIBLE_BUBBLE_Y,
                position = kart.previousPosition,
                altitude = kart.previousAltitude,
            ),
            transform = bubbleAt(
                renderTime = renderTime,
                xz = INVINCIBLE_BUBBLE_XZ,
                y = INVINCIBLE_BUBBLE_Y,
                position = kart.position,
                altitude = kart.altitude,
            ),
            alpha = alpha,
            materialOverrides = mapOf("energy" to "dynamic/invincible-glow"),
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
        // Foam shrinks from full size at rest to 0.65 at full speed.
        val flatten = 1f - kart.speedRatio * 0.35f
        // Breathes ±5 percent with the same phase as the hull's idle sway in hullMotion, so foam
        // and hull move together.
        val breathing = 1f + sin(renderTime * 2.1f + kart.id * 1.7f) * 0.05f
        // Opacity falls from 0.32 at rest to 0.24 at full speed.
        return SceneInstance(
            id = hullFoamIds.get(kart.id),
            kind = InstanceKind.Effect,
            modelId = "model/displacement",
            previousTransform = displacementFlat(
                renderTime = renderTime,
                settle = flatten,
                breathe = breathing,
                position = kart.previousPosition,
                angle = kart.previousAngle,
            ),
            transform = displacementFlat(
                renderTime = renderTime,
                settle = flatten,
                breathe = breathing,
                position = kart.position,
                angle = kart.angle,
            ),
            alpha = alpha,
            materialOverrides = mapOf("energy" to "dynamic/ripple-foam"),
            opacity = 0.32f - kart.speedRatio * 0.08f,
        )
    }


    /**
     * Foam stamps left behind a kart while it moves fast enough; each stamp fades
     * out over 1.5 seconds and at most 19 are kept per kart.
     */
    private fun addWakeTrail(
        instances: MutableList<SceneInstance>,
        kart: Kart,
        renderTime: Float,
    ) {
        // Creates an empty trail on the first sighting of a kart id.
        val trail = wakeTrails.getOrPut(kart.id) { ArrayDeque() }
        // Stamps are placed at the stern: half the chassis length behind the position along the
        // heading.
        val rear = kart.position.minus(Vector2.fromAngle(kart.angle).scaled(GameConstants.KART_CHASSIS_HALF_FORWARD))
        val last = trail.lastOrNull()
        // A jump of more than 400 units from the newest stamp, such as a respawn, clears the trail
        // so that no foam bridges the gap. An empty trail reads as Float.MAX_VALUE, and clearing
        // it changes nothing.
        if ((last?.position?.distanceTo(rear) ?: Float.MAX_VALUE) > WAKE_TELEPORT_DISTANCE) {
            // A large jump drops the stale trail.
            trail.clear()
        }
        // A new stamp needs enough speed and enough distance from the last stamp.
        if (kart.speedRatio >= 0.12f && (trail.lastOrNull()?.position?.distanceTo(rear) ?: Float.MAX_VALUE) >= WAKE_STAMP_SPACING) {
            // A stamp is added only at 0.12 speed or more and at least 46 units from the previous
            // one.
            trail.addLast(
                WakeStamp("wake/${kart.id}/${wakeStamps++}", rear.copy(), kart.angle,
                    renderTime, ((kart.speedRatio - 0.12f) / 0.88f).coerceIn(0f, 1f) + kart.boostAmount * 0.3f,
                    serial = (trail.lastOrNull()?.serial ?: -1L) + 1L),
            )
        }
        // Drops stamps older than 1.5 seconds or beyond 19, oldest first; the front is always the
        // oldest because stamps are appended at the back.
        while (trail.isNotEmpty() && (renderTime - trail.first().birth > WAKE_STAMP_LIFETIME || trail.size > WAKE_MAX_STAMPS)) {
            trail.removeFirst()
        }
        // Premium boats swap both the foam material and the glint material.
        val premium = premiumTrail(boatFor(kart))
        for (stamp in trail) {
            // Life fraction from 0 at birth to 1 at expiry.
            val age = ((renderTime - stamp.birth) / WAKE_STAMP_LIFETIME).coerceIn(0f, 1f)
            // Quadratic fade. Example: age 0.5 gives 0.25.
            val fade = (1f - age) * (1f - age)
            // Foam spreads wider with age and with stamp strength.
            val spread = (0.9f + age * 0.85f) * (0.7f + stamp.strength * 0.45f)
            // Terrain plus wave height, sampled at the stamp's own position and the current time,
            // so old foam rides the swell.
            val surface = ArenaLayout.surfaceHeightAt(stamp.position) + waterHeightAt(stamp.position, renderTime)
            // Width scales with strength and length with spread; the whole pose is enlarged by
            // 1.1.
            val pose = Transform3D(
                position = Vec3(stamp.position.x, surface + 1.6f, stamp.position.y),
                rotation = Vec3(0f, -stamp.angle, 0f),
                scale = Vec3(0.75f + stamp.strength * 0.35f, 1f, spread).times(1.1f),
            )
            // Stamp ids are unique for the factory's life, so a stamp keeps its instance until it
            // is dropped.
            instances += SceneInstance(
                id = stamp.instanceId,
                kind = InstanceKind.Effect,
                modelId = "model/wake",
                previousTransform = pose,
                transform = pose,
                alpha = 1f,
                materialOverrides = premium?.foam ?: WAKE_FOAM_MATERIALS,
                opacity = fade * (0.46f + stamp.strength * 0.34f) * if (premium != null) 1.15f else 1f,
                appearPhase = age,
            )
            // Glints accompany only even serials, which is every other stamp of a premium trail.
            if (premium != null && stamp.serial % 2L == 0L) {
                addPremiumGlint(instances, stamp, kart.id, age, fade, spread, surface, renderTime, premium)
            }
        }
    }

    /** The Imperial Tide gets the violet trail, other premium boats the gold one, the rest none. */
    private fun premiumTrail(boat: Boat): PremiumTrail? = when {
        // The identity check runs first, so the Imperial Tide gets violet even if it is also
        // marked premium.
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
        // Seed combines the stamp serial with the kart id, so two boats' glints twinkle
        // differently.
        val seed = stamp.serial.toInt() * 31 + kartId
        // Twinkle between 0.1 and 1.0 at 11 rad/s.
        val twinkle = 0.55f + 0.45f * sin(renderTime * 11f + seed * 1.7f)
        // Visibility combines the stamp's fade with the twinkle.
        val alpha = fade * twinkle * 0.95f
        // Glints below 0.02 are dropped without taking an id.
        if (alpha < 0.02f) return
        // Sideways offset up to 30 × spread either side of the stamp, fixed per seed.
        val across = (BlastChoreography.hash01(seed, 7) - 0.5f) * 2f * 30f * spread
        // (−sin, cos) of the heading is perpendicular to it, so the offset runs across the wake.
        val x = stamp.position.x - sin(stamp.angle) * across
        val z = stamp.position.y + cos(stamp.angle) * across
        // Brightness falls to 0.6 over the stamp's life and also follows the twinkle.
        val bright = (1f - age * 0.4f) * (0.8f + twinkle * 0.4f)
        // Rises 16 units over the stamp's life, starting 5 above the water.
        val pose = Transform3D(
            position = Vec3(x, waterY + 5f + age * 16f, z),
            rotation = Vec3(0f, renderTime * 2f + seed, 0f),
            scale = Vec3(7f * bright, 16f * bright, 7f * bright),
        )
        // Ids follow glintSlot, which restarts every frame.
        instances += SceneInstance(
            id = glintIds.get(glintSlot++),
            kind = InstanceKind.Effect,
            modelId = "model/effect",
            previousTransform = pose,
            transform = pose,
            alpha = 1f,
            materialOverrides = signature.glint,
            opacity = alpha,
        )
    }

    /**
     * Adds three instances per kart that face the camera: a dark back plate, a coloured fill for
     * the health left, and a red segment for the health lost.
     */
    private fun addHealthBar(
        instances: MutableList<SceneInstance>,
        kart: Kart,
        alpha: Float,
        camera: Camera3D,
        renderTime: Float,
    ) {
        // Floored at 1 so the division below cannot fail.
        val maxHealth = GameConstants.MAX_HEALTH.coerceAtLeast(1)
        // Health fraction clamped to 0..1, so overheal or negative health still draws a valid bar.
        val ratio = (kart.health.toFloat() / maxHealth).coerceIn(0f, 1f)
        // All bar dimensions are multiplied by 1.1.
        val scale = 1.1f
        // Interpolated position, so the bar moves with the hull between ticks.
        val position = kart.previousPosition.lerp(kart.position, alpha)
        // 86 × 1.1 = 94.6 units above the wave height.
        val base = Vec3(
            position.x,
            ArenaLayout.surfaceHeightAt(position) + waterHeightAt(position, renderTime) + HEALTH_BAR_LIFT * scale,
            position.y,
        )
        // Angle from the bar to the eye in the ground plane; the bar yaws
        // about the up axis to face it.
        val psi = atan2(camera.eye.z - base.z, camera.eye.x - base.x)
        // Turns the bar so that it faces the eye in the ground plane.
        val yaw = 1.5707964f - psi
        // Horizontal unit vector along the bar's length, perpendicular to the direction toward the
        // eye.
        val right = Vec3(sin(psi), 0f, -cos(psi))
        // 110 × 1.1 = 121 units wide.
        val barWidth = HEALTH_BAR_WIDTH * scale
        // The back plate is 5.5 deep, thinner than the 8.8-deep fill, so the fill shows on both
        // faces.
        instances.add(
            SceneInstance(
                id = "health-back/${kart.id}",
                kind = InstanceKind.Effect,
                modelId = "model/health-bar",
                previousTransform = Transform3D(
                    base,
                    Vec3(0f, yaw, 0f),
                    Vec3(barWidth, HEALTH_BAR_HEIGHT * scale, 5f * scale),
                ),
                transform = Transform3D(
                    base,
                    Vec3(0f, yaw, 0f),
                    Vec3(barWidth, HEALTH_BAR_HEIGHT * scale, 5f * scale),
                ),
                alpha = 1f,
                materialOverrides = mapOf("energy" to "dynamic/health-bar-back"),
            ),
        )
        // Inset 2.75, giving a fill area 115.5 wide and 14.3 tall.
        val barInset = HEALTH_BAR_INSET * scale
        val fillWidth = barWidth - barInset * 2f
        val fillHeight = HEALTH_BAR_HEIGHT * scale - barInset * 2f
        val fillDepth = 8f * scale
        // Fill occupies the left portion; the rest of the bar draws as
        // missing health.
        if (ratio > 0f) {
            // Shifts the fill toward negative right so that its outer edge stays at −fillWidth/2.
            // Example: ratio 0.6 gives width 69.3 centred at −23.1.
            val fillCenter = base + right * (-(1f - ratio) * fillWidth / 2f)
            instances.add(
                SceneInstance(
                    id = "health-fill/${kart.id}",
                    kind = InstanceKind.Effect,
                    modelId = "model/health-bar",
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
        // The missing segment fills the rest of the width. Example: ratio 0.6 gives width 46.2
        // centred at +34.65, ending at +57.75.
        if (ratio < 1f) {
            val missingCenter = base + right * (ratio * fillWidth / 2f)
            instances.add(
                SceneInstance(
                    id = "health-missing/${kart.id}",
                    kind = InstanceKind.Effect,
                    modelId = "model/health-bar",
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
     * Thresholds are inclusive. Example: exactly 0.25 is low, 0.4 is warn and 0.56 is good.
     */
    private fun healthMaterial(ratio: Float): String =
        when {
            ratio <= 0.25f -> "dynamic/health-bar-low"
            ratio <= 0.55f -> "dynamic/health-bar-warn"
            else -> "dynamic/health-bar-good"
        }

    /**
     * Builds a kart's hull instance: model and materials from its boat and state, height from
     * terrain, water, speed, whirlpool dip and impact, and tilt from chassisRotation and
     * hullMotion.
     */
    private fun kartInstance(kart: Kart, alpha: Float, renderTime: Float): SceneInstance {
        // Terrain and water heights for both tick positions, so the two endpoints sit correctly on
        // the surface.
        val groundY = ArenaLayout.surfaceHeightAt(kart.position)
        val previousGroundY = ArenaLayout.surfaceHeightAt(kart.previousPosition)
        val waterY = waterHeightAt(kart.position, renderTime)
        val previousWaterY = waterHeightAt(kart.previousPosition, renderTime)
        // A dead kart keeps a hull instance and is drawn as a wreck.
        val wreck = !kart.alive
        // Runs from 0 to 1 while the respawn timer counts down from 3.
        val wreckProgress = if (wreck) 1f - (kart.respawnTimer / GameConstants.RESPAWN_SEC).coerceIn(0f, 1f) else 0f
        // Afloat: alive, not airborne, and off the terrain.
        val afloat = kart.alive && !kart.airborne && groundY <= 0f
        // Heave on water: the wave height, slightly damped at speed, plus up to 3.4 of speed lift.
        // Example: wave 5 at full speed gives 4.7 + 3.4 = 8.1. The same value is used for both
        // endpoints.
        val speedSurge = if (!afloat) 0f else waterY * (1f - kart.speedRatio * 0.06f) + kart.speedRatio * 3.4f
        // The chassis dips with the strongest whirlpool pulling on it.
        val suction = if (afloat) ArenaLayout.whirlpools.maxOfOrNull { it.influenceAt(kart.position) } ?: 0f else 0f
        // Dip equals 35 percent of the vortex depth times the suction.
        val dip = suction * vortex.depth * 0.35f

        // Both endpoints are pushed back along their own heading by the impact recoil.
        val (x, z) = kartInstanceHullXz(kart, kart.position, kart.angle)
        val (previousX, previousZ) = kartInstanceHullXz(kart, kart.previousPosition, kart.previousAngle)
        // kartInstanceHullY decides the floating, airborne or wreck height.
        val currentLocation = Vec3(
            x,
            kartInstanceHullY(speedSurge, dip, wreck, wreckProgress, kart, afloat, groundY, kart.altitude, waterY),
            z,
        )
        // The previous endpoint uses the previous terrain, altitude and wave height, with the
        // current heave and dip.
        val previousLocation = Vec3(
            previousX,
            kartInstanceHullY(speedSurge, dip, wreck, wreckProgress, kart, afloat, previousGroundY, kart.previousAltitude, previousWaterY),
            previousZ,
        )

        // Both rotations use the current kart's motion inputs; only the base tilt and heading
        // differ.
        val currentRotation = hullMotion(kart, chassisRotation(kart.position, kart.angle), renderTime, afloat)
        val previousRotation = hullMotion(
            kart,
            chassisRotation(kart.previousPosition, kart.previousAngle),
            renderTime,
            afloat,
        )
        // Uniform 1.1 scale for every hull.
        val chassisScale = Vec3(1.0f, 1.0f, 1.0f) * 1.1f

        // The ice shell is shown only on live karts, so a wreck never gets one.
        val iceShell = kart.alive && kart.foulTimer > 0f

        // An authored boat draws its own mesh; a hull with no authored model
        // falls back to the procedural chassis in its team colour.
        val hullBoat = boatFor(kart)
        // True when an authored model is loaded for this boat.
        val authored = io.rennetec.boats.BoatModels.get(hullBoat) != null
        // Unmodelled boats use the two-cube fallback; wrecked or frozen authored boats use the
        // slot model, so a single "body" override covers the whole hull.
        val primitiveId = when {
            // Wrecked and frozen authored hulls use the boat's slot model.
            !authored -> "model/kart-fallback"
            wreck || iceShell -> io.rennetec.boats.BoatModels.slotModelId(hullBoat)
            else -> io.rennetec.boats.BoatModels.modelId(hullBoat)
        }

        // Order matters: a wreck beats frozen, and the fallback needs team colours that authored
        // hulls do not.
        val materialOverrides = when {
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

        // The kart id selects a cached id, so each hull keeps its instance across frames.
        return SceneInstance(
            id = kartIds.get(kart.id),
            kind = InstanceKind.Kart,
            modelId = primitiveId,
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
            opacity = if (wreck) WRECK_OPACITY_START - 0.5f * wreckProgress else 1f,
            hitFlash = max((kart.hitFlashTimer / 0.18f).coerceIn(0f, 1f), if (iceShell) 0.22f else 0f),
        )
    }

    /**
     * The seat entry for this kart id wins; a missing or blank entry falls back to the player boat
     * for the player and to an empty id for everyone else.
     */
    private fun boatFor(kart: Kart): Boat = Boat.fromId(
        seatBoatIds.getOrNull(kart.id)?.takeIf { it.isNotBlank() }
            ?: if (kart.isPlayer) playerBoatId else "",
    )



    /**
     * A frozen boat wears an ice shell: a slightly larger copy of the hull
     * drawn with the ice material.
     */
    private fun iceShellInstance(hull: SceneInstance, kart: Kart): SceneInstance {
        // The shell is 8 percent larger than the hull.
        val shellScale = 1.08f
        val shellBoat = boatFor(kart)
        // Mirrors the hull's model choice, so an authored shell uses the slot model and takes the
        // "body" ice override on every part.
        val shellModel = if (io.rennetec.boats.BoatModels.get(shellBoat) != null)
            io.rennetec.boats.BoatModels.slotModelId(shellBoat) else "model/kart-fallback"
        // Copies the hull instance, so the shell shares its position, rotation and interpolation
        // alpha; only the scale, model, materials, opacity and flash change.
        return hull.copy(
            id = iceShellIds.get(kart.id),
            kind = InstanceKind.Effect,
            modelId = shellModel,
            previousTransform = hull.previousTransform.copy(
                scale = hull.previousTransform.scale * shellScale,
            ),
            transform = hull.transform.copy(scale = hull.transform.scale * shellScale),
            opacity = 0.42f,
            materialOverrides = ICE_SHELL_MATERIALS,
            hitFlash = 0f,
        )
    }

    /**
     * Shows the depth charge held out in front of a kart while it winds up a throw.
     */
    private fun addChargedGrenade(
        list: MutableList<SceneInstance>,
        kart: Kart,
        alpha: Float,
        renderTime: Float,
    ) {
        // Drawn only for a live kart that holds a depth charge and has a positive wind-up time.
        if (!kart.alive || kart.heldPickup != PickupKind.DepthCharge || kart.lobChargeSec <= 0f) return
        // Charge fraction t that drives the reach, size, spin, tilt and opacity below.
        val t = DepthChargeAim.charge01(kart.lobChargeSec)
        // Reach 42 + 10t. Example: t = 0.5 gives 47 units ahead and a scale of 1.19.
        val chargeGrenadeRadius = 42f + t * 10f
        val scaleAmount = 1.08f + t * 0.22f
        val scale = Vec3(scaleAmount, scaleAmount, scaleAmount)
        // Spin angle grows with time, faster as the charge builds.
        val spinRate = renderTime * (4f + t * 6f)
        // Both endpoints use the same spin, so only the position and heading blend.
        list.add(
            SceneInstance(
                id = chargeGrenadeIds.get(kart.id),
                kind = InstanceKind.Projectile,
                modelId = "model/grenade",
                previousTransform = Transform3D(
                    chargedGrenadeMuzzle(chargeGrenadeRadius, t, renderTime, kart.previousPosition, kart.previousAngle),
                    Vec3(spinRate * 0.4f, -kart.previousAngle, 0.35f + t * 0.2f),
                    scale,
                ),
                transform = Transform3D(
                    chargedGrenadeMuzzle(chargeGrenadeRadius, t, renderTime, kart.position, kart.angle),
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

    /**
     * Aim aids for depth charges: a landing marker and arc beads for every kart winding up a
     * throw, and a marker and remaining arc for every depth charge in flight.
     */
    private fun addGrenadePredictors(
        list: MutableList<SceneInstance>,
        snapshot: GameSnapshot,
        alpha: Float,
        renderTime: Float,
    ) {
        // Same condition as addChargedGrenade, so the marker and the held grenade appear together.
        for (kart in snapshot.karts) {
            if (!kart.alive || kart.heldPickup != PickupKind.DepthCharge || kart.lobChargeSec <= 0f) continue
            val charge = DepthChargeAim.charge01(kart.lobChargeSec)
            // Predicted from the previous pose, so the marker glides between ticks like the hull.
            val previous = DepthChargeAim.throwFrom(
                kart.previousPosition,
                kart.previousAngle,
                kart.previousAltitude,
                charge,
            )
            // The current throw also supplies the arc samples.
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
            // Beads use only the current arc; they are not interpolated.
            DepthChargeAim.arcSamples(current).forEachIndexed { index, sample ->
                list.addGrenadeArcBead("grenade-arc/aim/${kart.id}/$index", sample, renderTime, alpha)
            }
        }
        // Projectiles of any kind except depth charges are skipped.
        for (projectile in snapshot.projectiles) {
            if (projectile.sourceKind != PickupKind.DepthCharge) continue
            val previousLanding = DepthChargeAim.landingInFlight(
                projectile.previousPosition,
                projectile.velocity,
                projectile.previousAltitude,
                projectile.verticalVelocity,
                projectile.gravity,
            )
            // A charge with no predicted landing gets no marker or arc.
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
            // Bead ids use the projectile id plus the sample index, so they stay stable while the
            // arc shortens.
            DepthChargeAim.remainingArc(projectile).forEachIndexed { index, sample ->
                list.addGrenadeArcBead("grenade-arc/fly/${projectile.id}/$index", sample, renderTime, alpha)
            }
        }
    }

    /**
     * A pulsing ring on the water where a depth charge is expected to land.
     */
    private fun addGrenadeLandingMarker(
        list: MutableList<SceneInstance>,
        id: String,
        previousLanding: Vector2,
        landing: Vector2,
        alpha: Float,
        renderTime: Float,
        charge: Float,
    ) {
        // Pulse from 0 to 1 at 8 rad/s.
        val pulse = 0.5f + 0.5f * sin(renderTime * 8f)
        // Radius 64 + 18 × charge + 4 × pulse. Example: charge 0.5 and pulse 0.5 give 75; a charge
        // in flight uses charge 1.
        val markerRadius = 64f + charge * 18f + pulse * 4f
        // The marker model is built in unit sizes, so the radius sets its size in x and z.
        val scale = Vec3(markerRadius, 1.0f, markerRadius)
        list.add(
            SceneInstance(
                id = id,
                kind = InstanceKind.Effect,
                modelId = "model/grenade-marker",
                previousTransform = Transform3D(
                    landingMarkerAt(renderTime, previousLanding),
                    Vec3(0f, renderTime * 1.4f, 0f),
                    scale,
                ),
                transform = Transform3D(
                    landingMarkerAt(renderTime, landing),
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
     * Adds one small spinning bead at an arc sample's position, raised by its altitude above the
     * water surface.
     */
    private fun MutableList<SceneInstance>.addGrenadeArcBead(
        id: String,
        sample: DepthChargeAim.Sample,
        renderTime: Float,
        alpha: Float,
    ) {
        // Includes the wave height, so the beads follow the same reference as the landing marker.
        val groundY = ArenaLayout.surfaceHeightAt(sample.position) + waterHeightAt(sample.position, renderTime)
        val transform = Transform3D(
            Vec3(sample.position.x, groundY + sample.altitude, sample.position.y),
            Vec3(0f, renderTime * 3f, 0f),
            Vec3(4.2f, 4.2f, 4.2f),
        )
        add(
            SceneInstance(
                id = id,
                kind = InstanceKind.Effect,
                modelId = "model/effect",
                transform = transform,
                previousTransform = transform,
                alpha = alpha,
                materialOverrides = mapOf("energy" to "dynamic/grenade-mark-ring"),
                appearPhase = 0.55f,
            )
        )
    }

    /**
     * Merges all arena quads into one indexed mesh, with one primitive per distinct colour, water
     * shade and vortex flag.
     */
    private fun arenaMesh(mesh: StaticArenaMesh): IndexedMesh {
        // Quads are grouped by surface key, then sorted by shade, colour and vortex flag so the
        // primitive order is repeatable from build to build.
        val grouped = mesh.quads.groupBy { quad ->
            // Shaded variants of one colour are distinct materials.
            ArenaSurfaceKey(colorToArgb(quad.color), quad.water.shade, quad.water.isVortex)
        }.entries.sortedWith(compareBy({ it.key.waterShade }, { it.key.argb }, { it.key.vortex }))

        // Shared vertex streams for every group; indices are absolute into positions.
        val positions = mutableListOf<Vec3>()
        val normals = mutableListOf<Vec3>()
        val textureCoordinates = mutableListOf<Vec2f>()
        val indices = mutableListOf<Int>()
        val primitives = mutableListOf<MeshPrimitive>()
        // Each group becomes a contiguous run of indices.
        for ((key, quads) in grouped) {
            // Start of this group's run, recorded before its quads are appended.
            val firstIndex = indices.size
            for (quad in quads) {
                addQuad(quad, mesh.waterField, positions, normals, textureCoordinates, indices)
            }
            // Index count and material id for the group; the id carries everything
            // materialForArenaColor needs.
            primitives += MeshPrimitive(firstIndex, indices.size - firstIndex, arenaMaterialId(key))
        }
        // minOf and maxOf need at least one vertex, so this requires a non-empty arena.
        return IndexedMesh(
            id = ArenaMeshId,
            positions = positions,
            normals = normals,
            texCoords = textureCoordinates,
            indices = indices,
            primitives = primitives,
            bounds = Bounds3(
                Vec3(
                    positions.minOf { it.x },
                    positions.minOf { it.y },
                    positions.minOf { it.z },
                ),
                Vec3(
                    positions.maxOf { it.x },
                    positions.maxOf { it.y },
                    positions.maxOf { it.z },
                ),
            ),
        )
    }

    /**
     * Appends one quad, or a triangle when its last two corners coincide, wound upward, with
     * normals, texture coordinates and indices.
     */
    private fun addQuad(
        quad: WorldQuad,
        waterField: WaterField,
        positions: MutableList<Vec3>,
        normals: MutableList<Vec3>,
        textureCoordinates: MutableList<Vec2f>,
        indices: MutableList<Int>,
    ) {
        // Corners c and d within 0.001 of each other mark a triangle.
        val triangle = quad.c.minus(quad.d).length() < 1e-3f
        // Triangles keep three corners; quads keep all four.
        val source = if (triangle) listOf(quad.a, quad.b, quad.c) else listOf(
            quad.a,
            quad.b,
            quad.c,
            quad.d,
        )
        // Authored uv and fade lists are trimmed to three entries for triangles.
        val sourceTextureCoordinates = quad.uv
            ?.let { if (triangle) listOf(it[0], it[1], it[2]) else it }
        val sourceFade = quad.fade
            ?.let { if (triangle) listOf(it[0], it[1], it[2]) else it }
        // Face normal from the first triangle's edges: (b − a) × (c − a).
        val first = source[1].minus(source[0])
        val second = source[2].minus(source[0])
        val sourceNormal = first.cross(second).normalized()

        // Faces whose normal points down get their winding reversed (and the
        // normal negated) so every arena face is wound to face upwards.
        val vertices = if (sourceNormal.y < -0.5f) {
            // Reversing the order after the first corner flips the winding; quads become a, d, c,
            // b.
            if (triangle) listOf(quad.a, quad.c, quad.b)
            else listOf(quad.a, quad.d, quad.c, quad.b)
        } else source
        // Texture coordinates are reordered in the same way, so each stays with its vertex.
        val authored = sourceTextureCoordinates?.let { coordinates ->
            if (sourceNormal.y < -0.5f) {
                if (triangle) listOf(coordinates[0], coordinates[2], coordinates[1])
                else listOf(coordinates[0], coordinates[3], coordinates[2], coordinates[1])
            } else coordinates
        }
        // Per-vertex fades are reordered with their vertices too.
        val alpha = sourceFade?.let { fade ->
            if (sourceNormal.y < -0.5f) {
                if (triangle) listOf(fade[0], fade[2], fade[1])
                else listOf(fade[0], fade[3], fade[2], fade[1])
            } else fade
        }
        // Flipped faces point their normal upward.
        val normal = if (sourceNormal.y < -0.5f) sourceNormal.unaryMinus() else sourceNormal
        // Index base for this quad.
        val firstIndex = positions.size
        // Vertices are appended before any indices refer to them.
        positions += vertices
        // Faces without a water fade share one normal; water faces store their
        // per-vertex fade in the normal's x component.
        val waterAlpha = waterFades(quad.water, alpha, vertices.size)
        // Water faces write the fade into normal x in place of the real x component; y and z keep
        // the face normal.
        if (waterAlpha == null) repeat(vertices.size) { normals += normal } else for (value in waterAlpha) normals += Vec3(value, normal.y, normal.z)
        // Priority: authored uv, then water energy and depth masks, then a default unit layout.
        textureCoordinates += authored
            ?: waterMasks(quad.water, vertices, waterField)
            ?: if (triangle) {
                listOf(Vec2f(0f, 0f), Vec2f(1f, 0f), Vec2f(0.5f, 1f))
            } else listOf(Vec2f(0f, 0f), Vec2f(1f, 0f), Vec2f(1f, 1f), Vec2f(0f, 1f))
        // A quad makes two triangles, (0, 1, 2) and (0, 2, 3), sharing the first diagonal.
        if (triangle) {
            indices += listOf(firstIndex, firstIndex + 1, firstIndex + 2)
        } else {
            indices += listOf(
                firstIndex,
                firstIndex + 1,
                firstIndex + 2,
                firstIndex,
                firstIndex + 2,
                firstIndex + 3,
            )
        }
    }

    /** Per-vertex water energy and depth sampled from the field, a full mask, or null for non-water faces. */
    private fun waterMasks(
        water: WaterShaping,
        vertices: List<Vec3>,
        waterField: WaterField,
    ): List<Vec2f>? {
        // Faces that are not water get no mask.
        if (!water.isWater) return null
        // Shore-sampled water takes energy and depth from the field at each vertex; other water
        // uses a full (1, 1) mask.
        return if (water.sampledFromShore) vertices.map { vertex ->
            Vec2f(
                waterField.energyAt(vertex.x, vertex.z),
                waterField.depthAt(vertex.x, vertex.z),
            )
        } else List(vertices.size) { Vec2f(1f, 1f) }
    }

    /** Per-vertex fade for non-vortex water (authored or fully opaque), or null. */
    private fun waterFades(
        water: WaterShaping,
        authored: List<Float>?,
        count: Int,
    ): List<Float>? {
        // Vortex and dry faces return null and keep a plain normal.
        if (!water.isWater || water.isVortex) return null
        // Without authored fades every vertex is fully opaque.
        return authored ?: List(count) { 1f }
    }

    // ---- definitions ---------------------------------------------------------

    /**
     * Builds every model definition used by the scene, keyed by model id.
     */
    private fun modelDefinitions(): Map<String, ModelDefinition> {
        // The arena model references the mesh built by arenaMesh under ArenaMeshId.
        val arena = ModelDefinition("model/arena", listOf(ModelPart(ArenaMeshId)))
        // π/2 as a Float.
        val quarterTurn = 1.5707964f
        // Fallback hull: a body slab and a darker cabin block, coloured through the "body" and
        // "dark" slots.
        val kartFallback = ModelDefinition(
            "model/kart-fallback",
            listOf(
                part("primitive/cube", "body", Vec3(0f, 4f, 0f), Vec3(108f, 22f, 54f)),
                part("primitive/cube", "dark", Vec3(-8f, 24f, 0f), Vec3(38f, 18f, 32f)),
            ),
        )
        // Cylinders are scaled as (length, diameter, diameter) with their length along local x;
        // the quarter turn about z stands them upright.
        val mine = ModelDefinition(
            "model/mine",
            listOf(
                part("primitive/cylinder", "shadow", Vec3(0f, 0.8f, 0f), Vec3(1.4f, 72f, 72f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cylinder", "dark", Vec3(0f, 6f, 0f), Vec3(10f, 62f, 62f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cylinder", "hazard", Vec3(0f, 11f, 0f), Vec3(5f, 58f, 58f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cylinder", "dark", Vec3(0f, 15f, 0f), Vec3(8f, 46f, 46f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cylinder", "hub", Vec3(0f, 19.5f, 0f), Vec3(3f, 32f, 32f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cone", "hazard", Vec3(33f, 11f, 0f), Vec3(12f, 20f, 12f), Vec3(0f, 0f, -quarterTurn)),
                part("primitive/cone", "hazard", Vec3(-33f, 11f, 0f), Vec3(12f, 20f, 12f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cone", "hazard", Vec3(0f, 11f, 33f), Vec3(12f, 20f, 12f), Vec3(quarterTurn, 0f, 0f)),
                part("primitive/cone", "hazard", Vec3(0f, 11f, -33f), Vec3(12f, 20f, 12f), Vec3(-quarterTurn, 0f, 0f)),
                part("primitive/cylinder", "hub", Vec3(0f, 25f, 0f), Vec3(13f, 8f, 8f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/sphere", "energy", Vec3(0f, 33f, 0f), Vec3(16f, 16f, 16f)),
            ),
        )
        // Built with the nose cone along +x, which matches the yaw from the velocity heading.
        val projectile = ModelDefinition(
            "model/projectile",
            listOf(
                part("primitive/cylinder", "hub", Vec3(-4f, 0f, 0f), Vec3(36f, 12f, 12f)),
                part("primitive/cone", "energy", Vec3(22f, 0f, 0f), Vec3(14f, 26f, 14f), Vec3(0f, 0f, -quarterTurn)),
                part("primitive/cube", "dark", Vec3(-18f, 0f, 0f), Vec3(10f, 3f, 26f)),
                part("primitive/cube", "dark", Vec3(-18f, 0f, 0f), Vec3(10f, 26f, 3f)),
            ),
        )
        // The sphere carries the "energy" slot; the cap pieces use "dark" and "hub".
        val grenade = ModelDefinition(
            "model/grenade",
            listOf(
                part(
                    "primitive/sphere",
                    "energy",
                    Vec3.ZERO,
                    Vec3(22f, 22f, 22f),
                ),
                part("primitive/cylinder", "dark", Vec3(0f, 12f, 0f), Vec3(4f, 6f, 6f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cube", "hub", Vec3(8f, 14f, 0f), Vec3(10f, 1.6f, 3.6f)),
                part("primitive/cylinder", "hub", Vec3(0f, 15.2f, 0f), Vec3(2.2f, 4.2f, 4.2f), Vec3(0f, 0f, quarterTurn)),
            ),
        )
        // Built at unit radius and scaled by the marker radius.
        val grenadeMarker = ModelDefinition(
            "model/grenade-marker",
            listOf(
                part("primitive/cylinder", "shadow", Vec3(0f, 0.5f, 0f), Vec3(1.1f, 1.55f, 1.55f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cylinder", "energy", Vec3(0f, 1.4f, 0f), Vec3(2.2f, 2.05f, 2.05f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cylinder", "dark", Vec3(0f, 1.4f, 0f), Vec3(2.8f, 1.62f, 1.62f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/sphere", "hub", Vec3.ZERO, Vec3(0.22f, 0.22f, 0.22f)),
            ) + (0 until 8).map { index ->
                // Eight markers evenly spaced on a ring above the base
                val angle = index * TWO_PI / 8f
                part(
                    "primitive/octahedron",
                    "energy",
                    Vec3(cos(angle) * 0.96f, 2.2f, sin(angle) * 0.96f),
                    Vec3(0.12f, 0.18f, 0.12f),
                )
            },
        )
        // The net shot is drawn as a single sphere.
        val snowball = ModelDefinition(
            "model/snowball",
            listOf(
                part("primitive/sphere", "energy", Vec3.ZERO, Vec3(28f, 28f, 28f)),
            ),
        )
        // The cone is turned to point along +x; spikyMacePose yaws it outward from the orbit
        // centre.
        val maceSpike = ModelDefinition(
            "model/mace-spike",
            listOf(
                part("primitive/cone", "hazard", Vec3.ZERO, Vec3(8f, 18f, 8f), Vec3(0f, 0f, -quarterTurn)),
            ),
        )
        // Unit bubble, sized by the instance scale.
        val invincibleBubble = ModelDefinition(
            "model/invincible-bubble",
            listOf(part("primitive/bubble", "energy", Vec3.ZERO, Vec3(1f, 1f, 1f))),
        )
        // The main cylinder uses the mesh length and diameter constants, so the scale in
        // addDriftLogs gives world sizes.
        val driftLog = ModelDefinition(
            "model/drift-log",
            listOf(
                part("primitive/cylinder", "body", Vec3(0f, 8f, 0f), Vec3(DRIFT_LOG_MESH_LENGTH, DRIFT_LOG_MESH_DIAMETER, DRIFT_LOG_MESH_DIAMETER)),
                part("primitive/cube", "body", Vec3(0f, 2f, 0f), Vec3(116f, 10f, 32f)),
                part("primitive/cube", "dark", Vec3(8f, 22f, 0f), Vec3(88f, 3f, 8f)),
                part("primitive/cube", "dark", Vec3(-12f, 18f, 10f), Vec3(70f, 2.4f, 5f)),
                part("primitive/cube", "dark", Vec3(4f, 16f, -11f), Vec3(78f, 2.2f, 5f)),
                part("primitive/cylinder", "hub", Vec3(-59f, 8f, 0f), Vec3(4f, 32f, 32f)),
                part("primitive/cylinder", "dark", Vec3(-61f, 8f, 0f), Vec3(2.2f, 22f, 22f)),
                part("primitive/cylinder", "trim", Vec3(-62.2f, 8f, 0f), Vec3(1.6f, 10f, 10f)),
                part("primitive/cylinder", "hub", Vec3(59f, 8f, 0f), Vec3(4f, 32f, 32f)),
                part("primitive/cylinder", "dark", Vec3(61f, 8f, 0f), Vec3(2.2f, 22f, 22f)),
                part("primitive/cylinder", "trim", Vec3(62.2f, 8f, 0f), Vec3(1.6f, 10f, 10f)),
            ),
        )
        // Unit cube; the bar instances set its size.
        val healthBar = ModelDefinition(
            "model/health-bar",
            listOf(ModelPart("primitive/cube", Transform3D(), "energy")),
        )
        // Both crate models share the same geometry and differ only in id.
        val pickupBoost = pickup("model/pickup-boost")
        val pickupRapid = pickup("model/pickup-rapid")
        // Unit octahedron used for shields, puffs, sparks and arc beads.
        val effect = ModelDefinition(
            "model/effect",
            listOf(part("primitive/octahedron", "energy", Vec3.ZERO, Vec3(1f, 1f, 1f))),
        )
        // Muzzle flash built along +x, so its yaw aims it along the shot.
        val effectMuzzle = ModelDefinition(
            "model/effect-muzzle",
            listOf(
                part("primitive/sphere", "energy", Vec3(-0.08f, 0f, 0f), Vec3(0.58f, 0.58f, 0.58f)),
                part("primitive/cone", "energy", Vec3(0.58f, 0f, 0f), Vec3(0.62f, 1.65f, 0.62f), Vec3(0f, 0f, -quarterTurn)),
                part(
                    "primitive/cone",
                    "energy",
                    Vec3(0.24f, 0.25f, 0f),
                    Vec3(0.24f, 0.72f, 0.24f),
                    Vec3(0f, 0f, -quarterTurn + 0.48f),
                ),
                part(
                    "primitive/cone",
                    "energy",
                    Vec3(0.24f, -0.25f, 0f),
                    Vec3(0.24f, 0.72f, 0.24f),
                    Vec3(0f, 0f, -quarterTurn - 0.48f),
                ),
            ),
        )
        // Core sphere plus three crossed bars.
        val effectImpact = ModelDefinition(
            "model/effect-impact",
            listOf(
                part("primitive/sphere", "energy", Vec3.ZERO, Vec3(0.54f, 0.54f, 0.54f)),
                part("primitive/octahedron", "energy", Vec3.ZERO, Vec3(0.92f, 0.92f, 0.92f)),
                part("primitive/cube", "energy", Vec3.ZERO, Vec3(1.7f, 0.16f, 0.16f)),
                part("primitive/cube", "energy", Vec3.ZERO, Vec3(0.16f, 1.7f, 0.16f)),
                part("primitive/cube", "energy", Vec3.ZERO, Vec3(0.16f, 0.16f, 1.7f)),
            ),
        )
        // Central ball with five cones, one up and four outward.
        val effectExplosion = ModelDefinition(
            "model/effect-explosion",
            listOf(
                part("primitive/sphere", "energy", Vec3(0f, 0.08f, 0f), Vec3(1.18f, 1.05f, 1.18f)),
                part("primitive/octahedron", "energy", Vec3(0f, 0.22f, 0f), Vec3(1.58f, 1.32f, 1.58f)),
                part("primitive/cone", "energy", Vec3(0f, 1.02f, 0f), Vec3(0.54f, 1.45f, 0.54f)),
                part(
                    "primitive/cone",
                    "energy",
                    Vec3(0.94f, 0.05f, 0f),
                    Vec3(0.48f, 1.3f, 0.48f),
                    Vec3(0f, 0f, -quarterTurn),
                ),
                part(
                    "primitive/cone",
                    "energy",
                    Vec3(-0.94f, 0.05f, 0f),
                    Vec3(0.48f, 1.3f, 0.48f),
                    Vec3(0f, 0f, quarterTurn),
                ),
                part(
                    "primitive/cone",
                    "energy",
                    Vec3(0f, 0.05f, 0.94f),
                    Vec3(0.48f, 1.3f, 0.48f),
                    Vec3(quarterTurn, 0f, 0f),
                ),
                part(
                    "primitive/cone",
                    "energy",
                    Vec3(0f, 0.05f, -0.94f),
                    Vec3(0.48f, 1.3f, 0.48f),
                    Vec3(-quarterTurn, 0f, 0f),
                ),
            ),
        )
        // Tall octahedron, crossed bars and four small satellites; used for snow, sand and sparkle
        // events.
        val effectSparkle = ModelDefinition(
            "model/effect-sparkle",
            listOf(
                part("primitive/octahedron", "energy", Vec3.ZERO, Vec3(0.46f, 1.42f, 0.46f)),
                part("primitive/cube", "energy", Vec3.ZERO, Vec3(1.48f, 0.12f, 0.12f)),
                part("primitive/cube", "energy", Vec3.ZERO, Vec3(0.12f, 0.12f, 1.48f)),
                part("primitive/octahedron", "energy", Vec3(0.72f, 0.18f, 0f), Vec3(0.28f, 0.28f, 0.28f)),
                part("primitive/octahedron", "energy", Vec3(-0.72f, -0.12f, 0f), Vec3(0.24f, 0.24f, 0.24f)),
                part("primitive/octahedron", "energy", Vec3(0f, 0.12f, 0.72f), Vec3(0.22f, 0.22f, 0.22f)),
                part("primitive/octahedron", "energy", Vec3(0f, -0.18f, -0.72f), Vec3(0.26f, 0.26f, 0.26f)),
            ),
        )
        // Ring of 10 octahedra plus a top piece.
        val effectShield = ModelDefinition(
            "model/effect-shield",
            buildList {
                repeat(10) { index ->
                    val angle = index * TWO_PI / 10f
                    add(
                        part(
                            "primitive/octahedron",
                            "energy",
                            Vec3(cos(angle) * 0.84f, 0.08f, sin(angle) * 0.84f),
                            Vec3(0.26f, 0.46f, 0.26f),
                        ),
                    )
                }
                add(part("primitive/octahedron", "energy", Vec3(0f, 0.52f, 0f), Vec3(0.38f, 0.72f, 0.38f)))
            },
        )
        // Base ring, 8 octahedra below and a top piece.
        val effectRespawn = ModelDefinition(
            "model/effect-respawn",
            buildList {
                add(part("primitive/cylinder", "energy", Vec3(0f, 0.22f, 0f), Vec3(1.82f, 0.15f, 0.15f), Vec3(0f, 0f, quarterTurn)))
                repeat(8) { index ->
                    val angle = index * TWO_PI / 8f
                    add(
                        part(
                            "primitive/octahedron",
                            "energy",
                            Vec3(cos(angle) * 0.68f, -0.64f, sin(angle) * 0.68f),
                            Vec3(0.25f, 0.34f, 0.25f),
                        ),
                    )
                }
                add(part("primitive/octahedron", "energy", Vec3(0f, 0.92f, 0f), Vec3(0.42f, 0.62f, 0.42f)))
            },
        )
        /** Wake decal: flat quads around and behind the kart. */
        val wake = ModelDefinition(
            "model/wake",
            listOf(
                part("primitive/quad", "energy", Vec3(0f, 0f, 0f), Vec3(118f, 1f, 30f)),
                part("primitive/quad", "energy", Vec3(-26f, 0.2f, 34f), Vec3(150f, 1f, 22f), Vec3(0f, -KELVIN_HALF_ANGLE, 0f)),
                part("primitive/quad", "energy", Vec3(-26f, 0.2f, -34f), Vec3(150f, 1f, 22f), Vec3(0f, KELVIN_HALF_ANGLE, 0f)),
                part("primitive/quad", "energy", Vec3(-54f, 0.1f, 0f), Vec3(34f, 1f, 96f)),
            ),
        )
        /** Displacement decal: flat quads on each side of the kart. */
        val displacement = ModelDefinition(
            "model/displacement",
            listOf(
                part("primitive/quad", "energy", Vec3(-6f, 0f, -56f), Vec3(132f, 1f, 26f)),
                part("primitive/quad", "energy", Vec3(-6f, 0f, 56f), Vec3(132f, 1f, 26f)),
                part("primitive/quad", "energy", Vec3(62f, 0f, 0f), Vec3(44f, 1f, 74f)),
                part("primitive/quad", "energy", Vec3(-62f, 0f, 0f), Vec3(38f, 1f, 86f)),
            ),
        )
        /** Water ripple: flattened spheres. */
        val ripple = ModelDefinition(
            "model/ripple",
            listOf(
                part("primitive/sphere", "energy", Vec3(0f, 0f, 0f), Vec3(150f, 2f, 15f)),
                part("primitive/sphere", "energy", Vec3(72f, 0f, 22f), Vec3(66f, 2f, 10f)),
                part("primitive/sphere", "energy", Vec3(-84f, 0f, -19f), Vec3(52f, 2f, 9f)),
            ),
        )
        // Cluster of flattened spheres, used for spray, steam and splash effects.
        val effectSpray = ModelDefinition(
            "model/effect-spray",
            listOf(
                part("primitive/sphere", "energy", Vec3(0f, 0f, 0f), Vec3(1.5f, 0.5f, 1.5f)),
                part("primitive/sphere", "energy", Vec3(0.62f, 0.34f, 0.3f), Vec3(0.62f, 0.5f, 0.62f)),
                part("primitive/sphere", "energy", Vec3(-0.5f, 0.26f, -0.44f), Vec3(0.5f, 0.42f, 0.5f)),
                part("primitive/sphere", "energy", Vec3(0.1f, 0.56f, -0.6f), Vec3(0.42f, 0.38f, 0.42f)),
            ),
        )
        /** Geyser column, with its origin at the vent base. */
        val geyserColumn = ModelDefinition(
            "model/geyser-column",
            listOf(
                part("primitive/cylinder", "energy", Vec3(0f, 0.48f, 0f), Vec3(0.96f, 0.38f, 0.38f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cylinder", "trim", Vec3(0f, 0.46f, 0f), Vec3(0.9f, 0.72f, 0.72f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/sphere", "trim", Vec3(0f, 0.97f, 0f), Vec3(0.88f, 0.42f, 0.88f)),
                part("primitive/cone", "energy", Vec3(0f, 1.16f, 0f), Vec3(0.48f, 0.46f, 0.48f)),
                part("primitive/sphere", "energy", Vec3(0f, 0.22f, 0f), Vec3(0.55f, 0.36f, 0.55f)),
            ),
        )
        /** Geyser vent ring. */
        val geyserVent = ModelDefinition(
            "model/geyser-vent",
            listOf(part("primitive/cylinder", "energy", Vec3(0f, 0f, 0f), Vec3(8f, 2.05f, 2.05f), Vec3(0f, 0f, quarterTurn))),
        )
        /** Blast fireball. */
        val blastBall = ModelDefinition("model/blast-ball", listOf(ModelPart("primitive/sphere", Transform3D(), "energy")))
        /** Blast shockwave ring. */
        val blastRing = ModelDefinition("model/blast-ring", listOf(ModelPart("primitive/torus", Transform3D(), "energy")))
        /** Blast debris chunk. */
        val blastChunk = ModelDefinition("model/blast-chunk", listOf(ModelPart("primitive/cube", Transform3D(), "energy")))

        // Keyed by id; a duplicate id would keep the last entry.
        return listOf(
            arena, kartFallback, wake, ripple, displacement, mine, projectile, grenade, grenadeMarker, snowball, maceSpike, healthBar,
            pickupBoost, pickupRapid,
            effect, effectMuzzle, effectImpact, effectExplosion, effectSparkle, effectSpray,
            geyserColumn, geyserVent,
            effectShield, effectRespawn, invincibleBubble, driftLog,
            blastBall, blastRing, blastChunk,
        ).associateBy { it.id }
    }

    // Boat accent materials followed by the dynamic ones, keyed by material id.
    private fun dynamicMaterials(): Map<String, GpuMaterial> {
        // Accent materials come first, so a dynamic material with the same id would replace an
        // accent.
        val accents = boatAccentMaterials()
        // Hex colours are ARGB; .toInt() is needed when the top bit is set.
        val dynamic = listOf(
            GpuMaterial("dynamic/kart-player", PackedColor(0xFFFF7A22.toInt()), roughness = 0.26f, metallic = 0.04f),
            GpuMaterial("dynamic/kart-red", PackedColor(0xFFFF3A42.toInt()), roughness = 0.28f),
            GpuMaterial("dynamic/kart-blue", PackedColor(0xFF2A48FF.toInt()), roughness = 0.28f),
            GpuMaterial("dynamic/kart-green", PackedColor(0xFF3CFF5A.toInt()), roughness = 0.28f),
            GpuMaterial("dynamic/kart-yellow", PackedColor(0xFFFFD000.toInt()), roughness = 0.28f),
            GpuMaterial("dynamic/kart-purple", PackedColor(0xFFC43DFF.toInt()), roughness = 0.28f),
            GpuMaterial("dynamic/kart-trim", PackedColor(0xFFE8EEF5.toInt()), roughness = 0.32f, metallic = 0.18f),
            GpuMaterial("dynamic/kart-dark", PackedColor(0xFF2C3340.toInt()), roughness = 0.55f, metallic = 0.12f),
            GpuMaterial("dynamic/hull-wreck", PackedColor(0xFF8B939C.toInt()), roughness = 0.78f, metallic = 0.04f),
            GpuMaterial("dynamic/wheel", PackedColor(0xFF1A1D24.toInt()), roughness = 0.88f),
            GpuMaterial("dynamic/wheel-hub", PackedColor(0xFFFFD24A.toInt()), roughness = 0.35f, metallic = 0.22f),
            GpuMaterial("dynamic/kart-accent", PackedColor(0xFFFF8F2E.toInt()), roughness = 0.28f),
            GpuMaterial("dynamic/health-bar-back", PackedColor(0xFF0D1420.toInt()), roughness = 0.95f),
            GpuMaterial("dynamic/health-bar-good", PackedColor(0xFF3DFF5A.toInt()), roughness = 0.5f, emissive = PackedColor(0xFF3DFF5A.toInt()), emissiveStrength = 1.1f),
            GpuMaterial("dynamic/health-bar-warn", PackedColor(0xFFFFA43A.toInt()), roughness = 0.5f, emissive = PackedColor(0xFFFFA43A.toInt()), emissiveStrength = 0.9f),
            GpuMaterial("dynamic/health-bar-low", PackedColor(0xFFFF4D69.toInt()), roughness = 0.5f, emissive = PackedColor(0xFFFF4D69.toInt()), emissiveStrength = 0.9f),
            GpuMaterial("dynamic/health-bar-missing", PackedColor(0xFFFF3A42.toInt()), roughness = 0.5f, emissive = PackedColor(0xFFFF3A42.toInt()), emissiveStrength = 1.1f),
            GpuMaterial("dynamic/mine-base", PackedColor(0xFF202936.toInt()), roughness = 0.8f, metallic = 0.12f),
            GpuMaterial("dynamic/log-bark", PackedColor(0xFF6B3A1F.toInt()), roughness = 0.92f),
            GpuMaterial("dynamic/log-bark-dark", PackedColor(0xFF3E2414.toInt()), roughness = 0.94f),
            GpuMaterial("dynamic/log-heartwood", PackedColor(0xFFC9783A.toInt()), roughness = 0.78f),
            GpuMaterial("dynamic/log-ring", PackedColor(0xFF7A3E1C.toInt()), roughness = 0.82f),
            GpuMaterial("dynamic/mine-hazard", PackedColor(0xFFFFC43D.toInt()), roughness = 0.5f, metallic = 0.04f, emissive = PackedColor(0xFFFF9F28.toInt()), emissiveStrength = 0.18f),
            GpuMaterial("dynamic/mine-armed", PackedColor(0xFFFF354F.toInt()), roughness = 0.32f, emissive = PackedColor(0xFFFF263F.toInt()), emissiveStrength = 1.15f),
            GpuMaterial("dynamic/mine-arming", PackedColor(0xFFFFA22E.toInt()), roughness = 0.38f, emissive = PackedColor(0xFFFF8D24.toInt()), emissiveStrength = 0.52f),
            GpuMaterial("dynamic/mine-shadow", PackedColor(0x66030A12), roughness = 1f, blend = GpuBlendMode.Alpha, lit = false, cullMode = GpuCullMode.None),
            GpuMaterial("dynamic/helmet-red", PackedColor(0xFFF33A4E.toInt()), roughness = 0.3f, metallic = 0.04f),
            GpuMaterial("dynamic/helmet-white", PackedColor(0xFFF5F8FC.toInt()), roughness = 0.28f, metallic = 0.03f),
            GpuMaterial("dynamic/helmet-visor", PackedColor(0xFF0D2038.toInt()), roughness = 0.18f, metallic = 0.32f),
            GpuMaterial("dynamic/driver-player", PackedColor(0xFF8FDC3A.toInt()), roughness = 0.55f),
            GpuMaterial("dynamic/driver-red", PackedColor(0xFFFF7A6E.toInt()), roughness = 0.55f),
            GpuMaterial("dynamic/driver-blue", PackedColor(0xFF6EC4FF.toInt()), roughness = 0.55f),
            GpuMaterial("dynamic/driver-green", PackedColor(0xFF5FE08A.toInt()), roughness = 0.55f),
            GpuMaterial("dynamic/driver-yellow", PackedColor(0xFFFFD45C.toInt()), roughness = 0.55f),
            GpuMaterial("dynamic/driver-purple", PackedColor(0xFFC48BFF.toInt()), roughness = 0.55f),
            GpuMaterial("dynamic/shield-glow", PackedColor(0x8841D8F2.toInt()), emissive = PackedColor(0xFF5CEFFF.toInt()), emissiveStrength = 1.55f, blend = GpuBlendMode.Additive, lit = false),
            GpuMaterial("dynamic/invincible-glow", PackedColor(0xFF9AE8FF.toInt()), roughness = 0.08f, metallic = 0.04f, emissive = PackedColor(0xFFC4FFFF.toInt()), emissiveStrength = 0.55f, blend = GpuBlendMode.Alpha, lit = false, cullMode = GpuCullMode.None, overlay = true),
            GpuMaterial("dynamic/effect-smoke", PackedColor(0x8CE8EDF2.toInt()), roughness = 1f, blend = GpuBlendMode.Alpha, lit = false),
            GpuMaterial("dynamic/sand-dust", PackedColor(0x99E8C878.toInt()), roughness = 1f, blend = GpuBlendMode.Alpha, lit = false),
            GpuMaterial("dynamic/health", PackedColor(0xFF39E89A.toInt()), emissive = PackedColor(0xFF30D98C.toInt()), emissiveStrength = 1.55f),
            GpuMaterial("dynamic/rapid", PackedColor(0xFFFFE14A.toInt()), emissive = PackedColor(0xFFFFC02E.toInt()), emissiveStrength = 1.65f),
            GpuMaterial("dynamic/bullet", PackedColor(0xFFC9F5FF.toInt()), emissive = PackedColor(0xFF8EE7FF.toInt()), emissiveStrength = 1.7f),
            GpuMaterial("dynamic/mg-tracer", PackedColor(0xFFB07CFF.toInt()), emissive = PackedColor(0xFF8C5CFF.toInt()), emissiveStrength = 1.75f),
            GpuMaterial("dynamic/nuke", PackedColor(0xFF7CFF4A.toInt()), emissive = PackedColor(0xFFC8FF4A.toInt()), emissiveStrength = 1.9f),
            GpuMaterial("dynamic/cannon", PackedColor(0xFFFF9C39.toInt()), emissive = PackedColor(0xFFFF7A18.toInt()), emissiveStrength = 1.7f),
            GpuMaterial("dynamic/grenade", PackedColor(0xFF1E6B32.toInt()), roughness = 0.32f, metallic = 0.28f, emissive = PackedColor(0xFF3DBA52.toInt()), emissiveStrength = 0.55f),
            GpuMaterial("dynamic/grenade-mark", PackedColor(0x66081410), roughness = 1f, blend = GpuBlendMode.Alpha, lit = false),
            GpuMaterial("dynamic/grenade-mark-ring", PackedColor(0x9948E868.toInt()), roughness = 0.4f, emissive = PackedColor(0xFF7CFF8A.toInt()), emissiveStrength = 1.35f, blend = GpuBlendMode.Alpha, lit = false),
            GpuMaterial("dynamic/star-crate", PackedColor(0xFFFFE156.toInt()), emissive = PackedColor(0xFFFFF6A8.toInt()), emissiveStrength = 1.8f),
            GpuMaterial("dynamic/mace-crate", PackedColor(0xFFD8DEE6.toInt()), emissive = PackedColor(0xFFFFFFFF.toInt()), emissiveStrength = 1.35f),
            GpuMaterial("dynamic/fake-crate", PackedColor(0xFFFFC94A.toInt()), emissive = PackedColor(0xFFFFE156.toInt()), emissiveStrength = 1.45f),
            GpuMaterial("dynamic/ice", PackedColor(0xFFE8F6FF.toInt()), emissive = PackedColor(0xFFD4EEFC.toInt()), emissiveStrength = 1.45f),
            GpuMaterial("dynamic/ice-crate", PackedColor(0xFFC5E4F4.toInt()), roughness = 0.34f, emissive = PackedColor(0xFFD8EEFC.toInt()), emissiveStrength = 0.38f),
            GpuMaterial("dynamic/ice-trim", PackedColor(0xFFF4FBFF.toInt()), roughness = 0.22f, metallic = 0.06f, emissive = PackedColor(0xFFE8F4FF.toInt()), emissiveStrength = 0.42f),
            GpuMaterial("dynamic/ice-panel", PackedColor(0xFF8EC8E8.toInt()), roughness = 0.28f, metallic = 0.08f, emissive = PackedColor(0xFFB8E0F4.toInt()), emissiveStrength = 0.5f),
            GpuMaterial("dynamic/ice-shell", PackedColor(0x99D4F0FF.toInt()), roughness = 0.1f, metallic = 0.12f, emissive = PackedColor(0xFFE8F8FF.toInt()), emissiveStrength = 0.62f, blend = GpuBlendMode.Alpha, lit = false),
            GpuMaterial("dynamic/pickup-trim", PackedColor.White, roughness = 0.25f, metallic = 0.2f),
            GpuMaterial("dynamic/crate-body", PackedColor(0xFFFF7A28.toInt()), roughness = 0.34f, emissive = PackedColor(0xFFFF9A3A.toInt()), emissiveStrength = 0.42f),
            GpuMaterial("dynamic/crate-trim", PackedColor(0xFFFFE156.toInt()), roughness = 0.22f, metallic = 0.06f, emissive = PackedColor(0xFFFFD23F.toInt()), emissiveStrength = 0.55f),
            GpuMaterial("dynamic/crate-panel", PackedColor(0xFF2F9BFF.toInt()), roughness = 0.28f, metallic = 0.08f, emissive = PackedColor(0xFF4EB0FF.toInt()), emissiveStrength = 0.62f),
            GpuMaterial("dynamic/effect-cyan", PackedColor(0x6649E9FF), emissive = PackedColor(0xFF49E9FF.toInt()), emissiveStrength = 1.7f, blend = GpuBlendMode.Additive, lit = false),
            GpuMaterial("dynamic/effect-orange", PackedColor(0x66FF9C39), emissive = PackedColor(0xFFFF9C39.toInt()), emissiveStrength = 1.8f, blend = GpuBlendMode.Additive, lit = false),
            GpuMaterial("dynamic/effect-red", PackedColor(0x66FF4D69), emissive = PackedColor(0xFFFF4D69.toInt()), emissiveStrength = 1.8f, blend = GpuBlendMode.Additive, lit = false),
            GpuMaterial("dynamic/wake-foam", PackedColor(0xA6F6FEFF.toInt()), roughness = 0.92f, emissive = PackedColor(0xFFEEFCFF.toInt()), emissiveStrength = 0.4f, blend = GpuBlendMode.Alpha, lit = false, wake = true),
            GpuMaterial("dynamic/ripple-foam", PackedColor(0x59EAFDFF), roughness = 0.88f, emissive = PackedColor(0xFFD8F4FF.toInt()), emissiveStrength = 0.22f, blend = GpuBlendMode.Alpha, lit = false, wake = true),
            GpuMaterial("dynamic/spray", PackedColor(0xB2FBFFFF.toInt()), roughness = 0.9f, emissive = PackedColor(0xFFDFF8FF.toInt()), emissiveStrength = 0.5f, blend = GpuBlendMode.Alpha, lit = false),
            GpuMaterial("dynamic/geyser-core", PackedColor(0x99B8F7FF.toInt()), emissive = PackedColor(0xFF7EF4FF.toInt()), emissiveStrength = 1.85f, blend = GpuBlendMode.Additive, lit = false),
            GpuMaterial("dynamic/geyser-steam", PackedColor(0x66F4FDFF), emissive = PackedColor(0xFFEEFCFF.toInt()), emissiveStrength = 1.15f, blend = GpuBlendMode.Additive, lit = false),
            GpuMaterial("dynamic/geyser-vent", PackedColor(0xAAF2FFFC.toInt()), emissive = PackedColor(0xFFC8FFF8.toInt()), emissiveStrength = 1.35f, blend = GpuBlendMode.Additive, lit = false),
            GpuMaterial("dynamic/blast-flash", PackedColor(0x99FFF1CC.toInt()), emissive = PackedColor(0xFFFFF0C8.toInt()), emissiveStrength = 2f, blend = GpuBlendMode.Additive, lit = false, cullMode = GpuCullMode.Front),
            GpuMaterial("dynamic/blast-shock", PackedColor(0x80FFE2B8.toInt()), emissive = PackedColor(0xFFFFD9A0.toInt()), emissiveStrength = 1.4f, blend = GpuBlendMode.Additive, lit = false, cullMode = GpuCullMode.Front),
            GpuMaterial("dynamic/blast-core", PackedColor(0xE6FFD67A.toInt()), roughness = 1f, emissive = PackedColor(0xFFFFCB52.toInt()), emissiveStrength = 1.5f, blend = GpuBlendMode.Alpha, lit = false, cullMode = GpuCullMode.Front),
            GpuMaterial("dynamic/blast-fire", PackedColor(0xE6FF7426.toInt()), roughness = 1f, emissive = PackedColor(0xFFFF6414.toInt()), emissiveStrength = 1.2f, blend = GpuBlendMode.Alpha, lit = false, cullMode = GpuCullMode.Front),
            GpuMaterial("dynamic/blast-ember", PackedColor(0xCCA82A14.toInt()), roughness = 1f, emissive = PackedColor(0xFFB82C12.toInt()), emissiveStrength = 0.85f, blend = GpuBlendMode.Alpha, lit = false, cullMode = GpuCullMode.Front),
            GpuMaterial("dynamic/blast-smoke", PackedColor(0xCC67615C.toInt()), roughness = 1f, blend = GpuBlendMode.Alpha, lit = false, cullMode = GpuCullMode.Front),
            GpuMaterial("dynamic/blast-plume", PackedColor(0xB3A8A29C.toInt()), roughness = 1f, blend = GpuBlendMode.Alpha, lit = false, cullMode = GpuCullMode.Front),
            GpuMaterial("dynamic/blast-debris", PackedColor(0xFF2A2B30.toInt()), roughness = 0.85f),
            GpuMaterial("dynamic/premium-wake-gold", PackedColor(0xD9FFC94A.toInt()), roughness = 0.9f, emissive = PackedColor(0xFFFFB020.toInt()), emissiveStrength = 1f, blend = GpuBlendMode.Alpha, lit = false, wake = true),
            GpuMaterial("dynamic/premium-wake-violet", PackedColor(0xE08A4DFF.toInt()), roughness = 0.9f, emissive = PackedColor(0xFF7A36FF.toInt()), emissiveStrength = 1.25f, blend = GpuBlendMode.Alpha, lit = false, wake = true),
            GpuMaterial("dynamic/premium-glint-gold", PackedColor(0xF2FFD04D.toInt()), roughness = 1f, emissive = PackedColor(0xFFFFC21F.toInt()), emissiveStrength = 1.4f, blend = GpuBlendMode.Alpha, lit = false),
            GpuMaterial("dynamic/premium-glint-violet", PackedColor(0xF2A56BFF.toInt()), roughness = 1f, emissive = PackedColor(0xFF9150FF.toInt()), emissiveStrength = 1.6f, blend = GpuBlendMode.Alpha, lit = false),
            GpuMaterial("dynamic/default", PackedColor.White),
        )
        // Keyed by id; a later entry wins on a clash.
        return (accents + dynamic).associateBy { it.id }
    }

    /** One accent material per boat. */
    private fun boatAccentMaterials(): List<GpuMaterial> = Boat.entries.map { boat ->
            GpuMaterial(
                id = BOAT_ACCENT_MATERIALS.getValue(boat),
                baseColor = PackedColor(boat.accentArgb),
                roughness = 0.26f,
                metallic = 0.04f,
            )
        }

    /**
     * Derives an arena surface material from its colour: saturation, water tint and alpha choose
     * the roughness, metalness, emissive strength, blending and depth writes.
     */
    private fun materialForArenaColor(
        id: String,
        argb: Int,
        waterShade: Float,
        vortex: Boolean,
    ): GpuMaterial {
        // Example used below: 0xFF3366CC, with alpha 1, red 51, green 102, blue 204.
        val alpha = (argb ushr 24 and 0xff) / 255f
        val red = argb ushr 16 and 0xff
        val green = argb ushr 8 and 0xff
        val blue = argb and 0xff
        // Example: 204 − 51 = 153.
        val chroma = maxOf(red, green, blue) - minOf(red, green, blue)
        // Above 72 counts as saturated; the example is.
        val saturated = chroma > 72
        // Blue clearly above red and green above red count as water-like; the example is.
        val waterish = blue > red * 1.2f && green > red * 1.05f
        // Saturated, mostly opaque colours get a slight boost.
        val lifted = if (saturated && alpha > 0.8f) punchArgb(argb, 1.08f) else argb
        // The example gets a boost to (55, 110, 220), roughness 0.28, metalness 0 because blue is
        // 180 or more, and emissive strength 0.10.
        return GpuMaterial(
            id = id,
            baseColor = PackedColor(lifted),
            emissive = PackedColor(lifted or 0xff000000.toInt()),
            roughness = when { waterish -> 0.28f; saturated -> 0.48f; else -> 0.72f },
            metallic = if (red < 130 && green < 150 && blue < 180) 0.06f else 0f,
            emissiveStrength = if (saturated && alpha > 0.8f) 0.10f else if (waterish) 0.04f else 0f,
            blend = if (alpha < 0.995f) GpuBlendMode.Alpha else GpuBlendMode.Opaque,
            depthWrite = alpha >= 0.995f,
            cullMode = GpuCullMode.None,
            waterShade = waterShade,
            vortex = vortex,
        )
    }

    /**
     * Scales each colour channel by the gain and clamps it to 255; alpha is kept. Example: 200 ×
     * 1.08 becomes 216, and 250 becomes 255.
     */
    private fun punchArgb(argb: Int, gain: Float): Int {
        val alpha = argb ushr 24 and 0xff
        val red = punchArgbChannel(gain, argb ushr 16 and 0xff)
        val green = punchArgbChannel(gain, argb ushr 8 and 0xff)
        val blue = punchArgbChannel(gain, argb and 0xff)
        // Channels are packed back into ARGB order.
        return alpha shl 24 or (red shl 16) or (green shl 8) or blue
    }

    /**
     * Team colour for fallback hulls and team-coloured projectiles.
     */
    private fun teamMaterial(team: KartTeam): String = when (team) {
        // Player team uses the accent of the player's boat.
        KartTeam.Player -> BOAT_ACCENT_MATERIALS.getValue(Boat.fromId(playerBoatId))
        KartTeam.Red -> "dynamic/kart-red"
        KartTeam.Blue -> "dynamic/kart-blue"
        KartTeam.Green -> "dynamic/kart-green"
        KartTeam.Yellow -> "dynamic/kart-yellow"
        KartTeam.Purple -> "dynamic/kart-purple"
        // Orange and Cyan reuse the yellow and blue materials.
        KartTeam.Orange -> "dynamic/kart-yellow"
        KartTeam.Cyan -> "dynamic/kart-blue"
    }

    /**
     * Depth charges and net shots have their own models; every other projectile uses the rocket
     * body.
     */
    private fun projectileModel(projectile: Projectile): String = when (projectile.sourceKind) {
        PickupKind.DepthCharge -> "model/grenade"
        PickupKind.NetGun -> "model/snowball"
        else -> "model/projectile"
    }

    /**
     * Per-kind size; other rockets get 1.7 and other shots 1.
     */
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

    /**
     * Other kinds are tinted by the firing team.
     */
    private fun projectileEnergy(projectile: Projectile): String = when (projectile.sourceKind) {
        PickupKind.DepthCharge -> "dynamic/grenade"
        PickupKind.NetGun -> "dynamic/ice"
        PickupKind.Surge -> "dynamic/mg-tracer"
        PickupKind.DeckGun -> "dynamic/bullet"
        PickupKind.Maelstrom -> "dynamic/nuke"
        PickupKind.Broadside -> "dynamic/cannon"
        else -> teamMaterial(projectile.team)
    }

    /**
     * Maelstrom crates use the grenade body; the rest use orange.
     */
    private fun crateBody(kind: PickupKind): String = when (kind) {
        PickupKind.Maelstrom -> "dynamic/grenade"
        else -> "dynamic/crate-body"
    }

    private fun crateTrim(kind: PickupKind): String = when (kind) {
        PickupKind.Ironclad -> "dynamic/star-crate"
        else -> "dynamic/crate-trim"
    }

    private fun cratePanel(kind: PickupKind): String = "dynamic/crate-panel"

    /**
     * Covers every pickup kind explicitly, so a new kind must be added here.
     */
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

    /**
     * Exhaustive over FeedbackEventKind, so a new kind must be mapped here.
     */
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

    /**
     * Unlisted kinds glow cyan.
     */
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

    /**
     * Spray-type effects sit 6 units up; the rest sit at 24.
     */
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

    /**
     * Lifetime in seconds; 0.42 by default.
     */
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

    /**
     * Base size per kind, growing with age. Example: a Knockout effect (72) at age 0.5 is 72 ×
     * 2.05 = 147.6.
     */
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

    /**
     * Blends along the shorter way round. Example: from 3.0 to −3.0 the delta −6 wraps to about
     * 0.283, so alpha 0.5 gives about 3.14.
     */
    private fun interpolateAngle(from: Float, to: Float, alpha: Float): Float {
        // % keeps the sign, so both corrections below are needed.
        var delta = (to - from) % TWO_PI
        if (delta > PI.toFloat()) delta -= TWO_PI
        if (delta < -PI.toFloat()) delta += TWO_PI
        // Alpha is clamped again here, so callers may pass a raw value.
        return from + delta * alpha.coerceIn(0f, 1f)
    }

    /**
     * Order-sensitive hash of every obstacle's bounds; an empty list gives 17.
     */
    private fun obstacleKey(obstacles: List<Obstacle>): Int = obstacles.fold(17) { accumulator, obstacle ->
        (((accumulator * 31 + obstacle.x.toBits()) * 31 + obstacle.y.toBits()) * 31 + obstacle.width.toBits()) * 31 +
            obstacle.height.toBits()
    }

    /**
     * Packs a Compose colour into ARGB.
     */
    private fun colorToArgb(color: Color): Int {
        val alpha = colorToArgbChannel(color.alpha)
        val red = colorToArgbChannel(color.red)
        val green = colorToArgbChannel(color.green)
        val blue = colorToArgbChannel(color.blue)
        return alpha shl 24 or (red shl 16) or (green shl 8) or blue
    }

    /**
     * Encodes the surface key into the material id that assetsFor parses back.
     */
    private fun arenaMaterialId(key: ArenaSurfaceKey): String {
        // Unsigned hex padded to 8 digits, so negative ARGB values print correctly.
        val color = key.argb.toUInt().toString(16).padStart(8, '0')
        return when {
            // Vortex surfaces get their own id family.
            key.vortex -> "arena/vortex/$color"
            // Shade is stored in hundredths, truncated. Example: 0.4 gives
            // "arena/water40/ff3366cc"; 0 gives "arena/ff3366cc".
            key.waterShade <= 0f -> "arena/$color"
            else -> "arena/water${(key.waterShade * 100f).toInt()}/$color"
        }
    }

    /**
     * Returns the middle segment; for "arena/ff3366cc" it returns the whole colour.
     */
    private fun arenaSegment(materialId: String): String = materialId.substringAfter("arena/").substringBefore('/')

    /**
     * Reverses the shade encoding of arenaMaterialId.
     */
    private fun arenaWaterShade(materialId: String): Float {
        val segment = arenaSegment(materialId)
        // Vortex surfaces get full shade.
        if (segment == VORTEX_SEGMENT) return 1f
        // Parsing that fails, as with hex letters, means no shade.
        val suffix = segment.removePrefix("water").toIntOrNull() ?: return 0f
        // The prefix check stops an all-digit colour such as "12345678" from being read as a
        // shade.
        return if (segment.startsWith("water")) suffix / 100f else 0f
    }

    /**
     * Must match the segment that arenaMaterialId writes for vortex keys.
     */
    private fun arenaIsVortex(materialId: String): Boolean = arenaSegment(materialId) == VORTEX_SEGMENT

    /** Pose for the shield bubble, raised above the surface and water at [position]. */
    private fun bubbleAt(
        renderTime: Float,
        xz: Float,
        y: Float,
        position: Vector2,
        altitude: Float,
    ) = Transform3D(
        position = Vec3(
            position.x,
            ArenaLayout.surfaceHeightAt(position) + waterHeightAt(position, renderTime) + altitude + INVINCIBLE_BUBBLE_LIFT,
            position.y,
        ),
        rotation = Vec3.ZERO,
        scale = Vec3(xz, y, xz),
    )

    /** Flat pose lying just above the water at [position]. */
    private fun displacementFlat(
        renderTime: Float,
        settle: Float,
        breathe: Float,
        position: Vector2,
        angle: Float,
    ) = Transform3D(
        position = Vec3(
            position.x,
            ArenaLayout.surfaceHeightAt(position) + waterHeightAt(position, renderTime) + 1.2f,
            position.y,
        ),
        rotation = Vec3(0f, -angle, 0f),
        scale = Vec3(settle * breathe, 1f, settle * breathe).times(1.1f),
    )

    // Muzzle point ahead of the kart, lifted above the ground and water surface.
    private fun chargedGrenadeMuzzle(
            reach: Float,
            t: Float,
            renderTime: Float,
            position: Vector2,
            angle: Float,
    ): Vec3 {
        // Unit heading.
        val forward = Vector2.fromAngle(angle)
        val pos = Vector2(position.x + forward.x * reach, position.y + forward.y * reach)
        // Lifted 32 to 40 units with charge, above the wave height.
        val lift = 32f + t * 8f
        return Vec3(pos.x, ArenaLayout.surfaceHeightAt(pos) + waterHeightAt(pos, renderTime) + lift, pos.y)
    }

    // Landing marker point, just above the ground and water surface.
    private fun landingMarkerAt(renderTime: Float, point: Vector2): Vec3 =
            Vec3(point.x, ArenaLayout.surfaceHeightAt(point) + waterHeightAt(point, renderTime) + 1.6f, point.y)

    /**
     * Caches prefix + index strings so that ids are stable and are not rebuilt every frame.
     */
    private class InstanceIds(private val prefix: String) {
        // Grows on demand for non-negative indices.
        private var cache = Array<String?>(16) { null }
        // Negative indices use a bounded map that drops the oldest entry.
        private val predicted = LinkedHashMap<Int, String>()

        // Returns the same string for the same index on every call.
        operator fun get(index: Int): String =
                if (index < 0) {
                    // At most 256 negative ids are cached.
                    val CACHE_SIZE = 256
                    predicted[index] ?: (prefix + index).also {
                        if (predicted.size >= CACHE_SIZE) predicted.remove(predicted.keys.first())
                        predicted[index] = it
                    }
                } else {
                    // Grows to at least index + 1, doubling. Example: size 16 and index 40 grow to
                    // 41.
                    if (index >= cache.size) cache = cache.copyOf(maxOf(index + 1, cache.size * 2))
                    cache[index] ?: (prefix + index).also { cache[index] = it }
                }
    }

    private object Materials {
        const val KartPlayer = "dynamic/kart-player"
        const val HealthBarBack = "dynamic/health-bar-back"
        const val HealthBarGood = "dynamic/health-bar-good"
        const val HealthBarWarn = "dynamic/health-bar-warn"
        const val HealthBarLow = "dynamic/health-bar-low"
        const val HealthBarMissing = "dynamic/health-bar-missing"
        const val KartRed = "dynamic/kart-red"
        const val KartBlue = "dynamic/kart-blue"
        const val KartGreen = "dynamic/kart-green"
        const val KartYellow = "dynamic/kart-yellow"
        const val KartPurple = "dynamic/kart-purple"
        const val KartTrim = "dynamic/kart-trim"
        const val KartDark = "dynamic/kart-dark"
        const val HullWreck = "dynamic/hull-wreck"
        const val Wheel = "dynamic/wheel"
        const val WheelHub = "dynamic/wheel-hub"
        const val KartAccent = "dynamic/kart-accent"
        const val MineBase = "dynamic/mine-base"
        const val MineHazard = "dynamic/mine-hazard"
        const val MineArmed = "dynamic/mine-armed"
        const val MineArming = "dynamic/mine-arming"
        const val MineShadow = "dynamic/mine-shadow"
        const val LogBark = "dynamic/log-bark"
        const val LogBarkDark = "dynamic/log-bark-dark"
        const val LogHeartwood = "dynamic/log-heartwood"
        const val LogRing = "dynamic/log-ring"
        const val HelmetRed = "dynamic/helmet-red"
        const val HelmetWhite = "dynamic/helmet-white"
        const val HelmetVisor = "dynamic/helmet-visor"
        const val DriverPlayer = "dynamic/driver-player"
        const val DriverRed = "dynamic/driver-red"
        const val DriverBlue = "dynamic/driver-blue"
        const val DriverGreen = "dynamic/driver-green"
        const val DriverYellow = "dynamic/driver-yellow"
        const val DriverPurple = "dynamic/driver-purple"
        const val EffectSmoke = "dynamic/effect-smoke"
        const val SandDust = "dynamic/sand-dust"
        const val ShieldGlow = "dynamic/shield-glow"
        const val InvincibleGlow = "dynamic/invincible-glow"
        const val Health = "dynamic/health"
        const val Rapid = "dynamic/rapid"
        const val Bullet = "dynamic/bullet"
        const val MgTracer = "dynamic/mg-tracer"
        const val Nuke = "dynamic/nuke"
        const val Cannon = "dynamic/cannon"
        const val Grenade = "dynamic/grenade"
        const val GrenadeMark = "dynamic/grenade-mark"
        const val GrenadeMarkRing = "dynamic/grenade-mark-ring"
        const val StarCrate = "dynamic/star-crate"
        const val MaceCrate = "dynamic/mace-crate"
        const val FakeCrate = "dynamic/fake-crate"
        const val Ice = "dynamic/ice"
        const val IceCrate = "dynamic/ice-crate"
        const val IceTrim = "dynamic/ice-trim"
        const val IcePanel = "dynamic/ice-panel"
        const val IceShell = "dynamic/ice-shell"
        const val PickupTrim = "dynamic/pickup-trim"
        const val CrateBody = "dynamic/crate-body"
        const val CrateTrim = "dynamic/crate-trim"
        const val CratePanel = "dynamic/crate-panel"
        const val EffectCyan = "dynamic/effect-cyan"
        const val EffectOrange = "dynamic/effect-orange"
        const val EffectRed = "dynamic/effect-red"
        const val WakeFoam = "dynamic/wake-foam"
        const val RippleFoam = "dynamic/ripple-foam"
        const val Spray = "dynamic/spray"
        const val GeyserCore = "dynamic/geyser-core"
        const val GeyserSteam = "dynamic/geyser-steam"
        const val GeyserVent = "dynamic/geyser-vent"
        const val BlastFlash = "dynamic/blast-flash"
        const val BlastShock = "dynamic/blast-shock"
        const val BlastCore = "dynamic/blast-core"
        const val BlastFire = "dynamic/blast-fire"
        const val BlastEmber = "dynamic/blast-ember"
        const val BlastSmoke = "dynamic/blast-smoke"
        const val BlastPlume = "dynamic/blast-plume"
        const val BlastDebris = "dynamic/blast-debris"
        const val PremiumWakeGold = "dynamic/premium-wake-gold"
        const val PremiumWakeViolet = "dynamic/premium-wake-violet"
        const val PremiumGlintGold = "dynamic/premium-glint-gold"
        const val PremiumGlintViolet = "dynamic/premium-glint-violet"
    }

    /**
     * Value equality lets groupBy merge quads of the same surface.
     */
    private data class ArenaSurfaceKey(val argb: Int, val waterShade: Float, val vortex: Boolean)

    /**
     * Unit crate: body cube, trim frames, corner balls, and a dark front panel with energy pieces
     * on +z.
     */
    private fun pickup(id: String) =
            ModelDefinition(
                    id = id,
                    parts = listOf(
                            part("primitive/cube", "body", Vec3.ZERO, Vec3(1f, 1f, 1f)),
                            part("primitive/cube", "trim", Vec3(0f, 0.43f, 0f), Vec3(1.14f, 0.10f, 1.14f)),
                            part("primitive/cube", "trim", Vec3(0f, -0.43f, 0f), Vec3(1.14f, 0.10f, 1.14f)),
                            part("primitive/cube", "trim", Vec3(0.43f, 0f, 0f), Vec3(0.10f, 1.14f, 1.14f)),
                            part("primitive/cube", "trim", Vec3(-0.43f, 0f, 0f), Vec3(0.10f, 1.14f, 1.14f)),
                            part("primitive/sphere", "trim", Vec3(0.50f, 0.50f, 0.50f), Vec3(0.17f, 0.17f, 0.17f)),
                            part("primitive/sphere", "trim", Vec3(-0.50f, 0.50f, 0.50f), Vec3(0.17f, 0.17f, 0.17f)),
                            part("primitive/sphere", "trim", Vec3(0.50f, 0.50f, -0.50f), Vec3(0.17f, 0.17f, 0.17f)),
                            part("primitive/sphere", "trim", Vec3(-0.50f, 0.50f, -0.50f), Vec3(0.17f, 0.17f, 0.17f)),
                            part("primitive/sphere", "trim", Vec3(0.50f, -0.50f, 0.50f), Vec3(0.17f, 0.17f, 0.17f)),
                            part("primitive/sphere", "trim", Vec3(-0.50f, -0.50f, 0.50f), Vec3(0.17f, 0.17f, 0.17f)),
                            part("primitive/sphere", "trim", Vec3(0.50f, -0.50f, -0.50f), Vec3(0.17f, 0.17f, 0.17f)),
                            part("primitive/sphere", "trim", Vec3(-0.50f, -0.50f, -0.50f), Vec3(0.17f, 0.17f, 0.17f)),
                            part("primitive/cube", "dark", Vec3(0f, 0f, 0.525f), Vec3(0.68f, 0.68f, 0.06f)),
                            part("primitive/cube", "energy", Vec3(-0.05f, 0.20f, 0.565f), Vec3(0.28f, 0.10f, 0.075f)),
                            part("primitive/cube", "energy", Vec3(0.10f, 0.08f, 0.565f), Vec3(0.10f, 0.25f, 0.075f)),
                            part("primitive/cube", "energy", Vec3(0f, -0.06f, 0.565f), Vec3(0.20f, 0.10f, 0.075f)),
                            part("primitive/cube", "energy", Vec3(-0.05f, -0.17f, 0.565f), Vec3(0.10f, 0.16f, 0.075f)),
                            part("primitive/cube", "energy", Vec3(-0.05f, -0.36f, 0.565f), Vec3(0.10f, 0.10f, 0.075f)),
                    ),
            )

    /**
     * Builds a model part; position, rotation and scale form its local transform.
     */
    private fun part(
            mesh: String,
            slot: String,
            position: Vec3,
            scale: Vec3,
            rotation: Vec3 = Vec3.ZERO,
    ): ModelPart =
            ModelPart(
                    meshId = mesh,
                    localTransform = Transform3D(position = position, rotation = rotation, scale = scale),
                    materialSlot = slot,
            )

    /**
     * Truncates, then clamps to 0..255.
     */
    private fun punchArgbChannel(gain: Float, v: Int): Int = (v * gain).toInt().coerceIn(0, 255)

    /** Maps a 0..1 colour component to a rounded 0..255 channel value. */
    private fun colorToArgbChannel(value: Float): Int = (value.coerceIn(0f, 1f) * 255f + 0.5f).toInt()

    private object ModelIds {
        const val Arena = "model/arena"
        const val KartFallback = "model/kart-fallback"
        const val Projectile = "model/projectile"
        const val Grenade = "model/grenade"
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

    // Names of the material slots on the models.
    private object Slots {
        const val Body = "body"
        const val Trim = "trim"
        const val Dark = "dark"
        const val Hub = "hub"
        const val Accent = "accent"
        const val Energy = "energy"
        const val Hazard = "hazard"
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

    /**
     * Shared constants and the stateless hull helpers.
     */
    companion object {
        /**
         * Mesh id of the arena, referenced by both the mesh and the arena model.
         */
        const val ArenaMeshId = "arena/beacon-bay"
        /**
         * Segment name used for vortex material ids.
         */
        const val VORTEX_SEGMENT = "vortex"
        /**
         * Side quads of the wake model are yawed by ±0.34 rad.
         */
        const val KELVIN_HALF_ANGLE = 0.34f

        /**
         * One simulation step, used for the render-time fallback.
         */
        private const val FIXED_STEP_SECONDS = 1f / 60f
        private const val DRIFT_LOG_MESH_LENGTH = 118f
        private const val DRIFT_LOG_MESH_DIAMETER = 34f

        /**
         * Fraction of a jump followed by the chase camera.
         */
        private const val CAMERA_JUMP_FOLLOW = 0.55f

        /**
         * Gain applied to the wave slope in hullMotion.
         */
        private const val HULL_WAVE_TILT = 4.4f

        // Impact recoil: pull back and sink.
        private const val IMPACT_RECOIL_BACK = 7.5f
        private const val IMPACT_RECOIL_DOWN = 2.2f

        private const val PI_F = 3.1415927f
        private const val TWO_PI = PI_F * 2f

        /**
         * Grid spacing of the ripple tiles.
         */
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
        /**
         * Spike orbit radius.
         */
        private const val MACE_ORBIT_RADIUS = 64f
        /**
         * Spike orbit speed.
         */
        private const val MACE_SPIN_RAD_PER_SEC = 7.4f
        private val MACE_SPIKE_SCALE = Vec3(0.85f, 0.95f, 0.85f)

        // Wake trail: stamp spacing, lifetime and budget.
        private const val WAKE_STAMP_SPACING = 46f
        /**
         * Seconds each wake stamp lives.
         */
        private const val WAKE_STAMP_LIFETIME = 1.5f
        /**
         * Cap on stamps per kart.
         */
        private const val WAKE_MAX_STAMPS = 19
        /**
         * Jump distance that clears a trail.
         */
        private const val WAKE_TELEPORT_DISTANCE = 400f

        // Material bindings for the wake foam.
        private val WAKE_FOAM_MATERIALS = mapOf("energy" to "dynamic/wake-foam")
        /**
         * Empty overrides, so authored hulls keep their own materials.
         */
        private val NO_MATERIALS = emptyMap<String, String>()

        // Frozen hull materials; the fallback also recolours the dark parts.
        private val FROZEN_HULL_MATERIALS = mapOf("body" to "dynamic/ice-crate")
        /**
         * Used by frozen fallback hulls.
         */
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

        private const val PREMIUM_WAKE_BOOST = 1.15f

        // Blast effects.
        private const val MAX_BLAST_INSTANCES = 180
        /**
         * Distance under which blasts drop detail.
         */
        private const val CLOSE_BLAST_DISTANCE = 320f
        /**
         * Detail cap for close blasts.
         */
        private const val CLOSE_BLAST_DETAIL = 0.7f
        /**
         * Clearance over which balls fade in near the eye.
         */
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
        private const val WRECK_OPACITY_END = 0.35f
        /**
         * Depth a wreck sinks over its countdown.
         */
        private const val WRECK_SINK = 6f

        // Accent material per boat.
        private val BOAT_ACCENT_MATERIALS: Map<Boat, String> =
            Boat.entries.associateWith { "dynamic/boat-accent-${it.id}" }

        /** Pose for one spike around the mace. */
        private fun spikyMacePose(radius: Float, px: Float, pz: Float, yaw: Float, y: Float) = Transform3D(
            position = Vec3(px + cos(yaw) * radius, y, pz + sin(yaw) * radius),
            rotation = Vec3(0f, -yaw, 0f),
            scale = MACE_SPIKE_SCALE,
        )

        /**
         * Hull height: wrecks sink, airborne or grounded hulls take impact sink, and floating
         * hulls ride 2.8 above the waterline, never below it.
         */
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
            // Raw height: surface plus altitude plus heave, minus dip.
            val computed = surfaceY + altitude + heave - dip
            // Example: progress 0.5 sinks the wreck 3 units.
            if (wreck) return computed - wreckProgress * WRECK_SINK
            // Up to 2.2 units of sink at full impact.
            val impactSink = kart.impactAmount.coerceIn(0f, 1f) * IMPACT_RECOIL_DOWN
            // Grounded or airborne hulls skip the waterline rule.
            if (!afloat) return computed - impactSink
            // A floating hull never drops below the waterline.
            val waterline = surfaceY + swellY - dip
            // Example: computed 8.1 and waterline 5 give 10.9; full impact lowers it to 8.7.
            return max(max(computed, waterline) + 2.8f - impactSink, waterline)
        }

        /** Hull position, pushed back against the heading by recent impacts. */
        private fun kartInstanceHullXz(kart: Kart, position: Vector2, angle: Float): Pair<Float, Float> {
            // Up to 7.5 units of recoil.
            val recoil = kart.impactAmount.coerceIn(0f, 1f) * IMPACT_RECOIL_BACK
            // Pushed back along the heading. Example: impact 0.4 moves the hull 3 units astern.
            return (position.x - cos(angle) * recoil) to (position.y - sin(angle) * recoil)
        }
    }
}
