/*
 * Renders one game frame as a 3D scene drawn entirely through a Compose Canvas, with no GPU mesh.
 * Scene extrapolates kart and projectile positions by the snapshot's interpolation alpha and eases
 * a remembered camera toward a chase or overview pose. It then turns the static arena quads and
 * every moving object into screen-space Face polygons through addQuad, which clips, culls, lights
 * and records each one. The faces are sorted far-to-near by depth band, then by height layer and
 * insertion order, and filled in that order. Screen-space sky, haze, weather, the player's own
 * kart overlay and speed and hit effects are painted around that sorted pass.
 */
package io.rennetec.render

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import io.rennetec.game.ArenaLayout
import io.rennetec.game.ArenaTheme
import io.rennetec.game.DepthChargeAim
import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.GameEngine
import io.rennetec.game.GameFeedbackEvent
import io.rennetec.game.GameSnapshot
import io.rennetec.game.InputController
import io.rennetec.game.Kart
import io.rennetec.game.PickupKind
import io.rennetec.render.math.Mat4
import io.rennetec.render.math.Vec3
import io.rennetec.ui.theme.teamColor
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Compose renderer that projects the arena and its dynamic objects onto a canvas.
 */
object ComposePerspectiveRenderer : SceneRenderer {
    /**
     * Builds the camera state during composition and issues every draw call inside one Canvas
     * block. The player's own kart is never added to the 3D face list, because addDynamics skips
     * isPlayer karts, so it appears only as the flat overlay drawn after the faces.
     */
    @Composable
    override fun Scene(
        snapshot: GameSnapshot,
        modifier: Modifier,
        input: InputController?,
        onPause: (() -> Unit)?,
        nativeSurfaceVisible: Boolean,
        frameSource: ((Float) -> GameSnapshot)?,
        splitViewers: List<Int>,
    ) {
        // The static arena mesh is built once and rebuilt only when ArenaLayout.revision changes,
        // so edits to the layout must bump that revision to show up.
        val staticMap = remember(ArenaLayout.revision) {
            StaticArenaMesh(GameEngine.buildArenaObstacles())
        }
        val renderAlpha = snapshot.interpolationAlpha.coerceIn(0f, 1f)
        // The alpha is treated as a fraction of one sixtieth of a second, e.g. alpha 0.5 gives
        // renderDt ≈ 0.00833 s.
        val renderDt = renderAlpha / 60f
        // Karts are pushed forward along their velocity by renderDt, e.g. a kart moving at 300
        // units/s with alpha 0.5 is drawn 2.5 units ahead of its simulated position.
        val renderKarts = snapshot.karts.map { kart ->
            kart.copy(position = kart.position + kart.velocity.scaled(renderDt))
        }
        // Projectiles are extrapolated the same way, and their altitude is also advanced by their
        // vertical velocity so lobbed shots rise and fall smoothly between ticks.
        val renderProjectiles = snapshot.projectiles.map { projectile ->
            projectile.copy(
                position = projectile.position + projectile.velocity.scaled(renderDt),
                altitude = projectile.altitude + (projectile.verticalVelocity * renderDt),
            )
        }
        val renderSnapshot = snapshot.copy(karts = renderKarts, projectiles = renderProjectiles)
        val playerKart = renderSnapshot.karts.firstOrNull { it.isPlayer }
        // With no player kart in the snapshot, the camera falls back to the fixed arena overview.
        val desiredCamera = playerKart?.let { Camera3D.desiredChase(it) } ?: Camera3D.arenaOverview()
        val timeSec = snapshot.matchTimeSec + renderDt
        // The rig has no remember key, so it persists for as long as this composable stays in
        // composition, and it is mutated on every recomposition below.
        val cameraRig = remember {
            CameraRig(
                current = desiredCamera,
                lastRenderTimeSec = timeSec,
                lastSimulationTick = snapshot.simulationTick,
            )
        }
        // Frame time is clamped to 0..0.05 s so a long stall or a backward clock cannot make the
        // camera jump or move in reverse.
        val dt = (timeSec - cameraRig.lastRenderTimeSec).coerceIn(0f, 0.05f)
        // Exponential easing that does not depend on frame rate: at dt = 1/60 the camera closes
        // about 15.3 % of the gap, and at the 0.05 s cap about 39.3 %.
        val smoothing = (1f - exp(-10f * dt)).coerceIn(0f, 1f)
        // Takes the newest Respawn event for the player's kart, by highest event id, so several
        // queued respawn events count as one.
        val respawnEvent = snapshot.events
            .asSequence()
            .filter { it.kind == FeedbackEventKind.Respawn && it.kartId == playerKart?.id }
            .maxByOrNull { it.id }
        val playerRespawnEventId = respawnEvent?.id
        // A simulation tick lower than the last one seen is read as a match restart.
        val restarted = snapshot.simulationTick < cameraRig.lastSimulationTick
        val playerRespawned =
            playerRespawnEventId != null && playerRespawnEventId != cameraRig.lastPlayerRespawnEventId
        // On a restart or a respawn event id not seen before, the camera snaps straight to the
        // desired pose instead of sweeping across the arena.
        cameraRig.current = if (restarted || playerRespawned) {
            desiredCamera
        } else {
            Camera3D.lerp(cameraRig.current, desiredCamera, smoothing)
        }
        cameraRig.lastRenderTimeSec = timeSec
        cameraRig.lastSimulationTick = snapshot.simulationTick
        // Remembering the latest respawn id stops the same event, which may stay in the snapshot
        // for several frames, from snapping again. The id is only cleared on a restart when no
        // respawn event is present.
        when {
            playerRespawnEventId != null -> cameraRig.lastPlayerRespawnEventId = playerRespawnEventId
            restarted -> cameraRig.lastPlayerRespawnEventId = null
        }
        // Shake strength comes from the player's impactAmount clamped to 0..1, and is 0 with no
        // player kart.
        val impact = playerKart?.impactAmount?.coerceIn(0f, 1f) ?: 0f
        // Three incommensurate frequencies keep the shake from repeating visibly. With impact 0.5
        // the eye moves up to 4 units in x, 2 in y and 3.5 in z. The y term uses abs, so vertical
        // shake only lifts the eye.
        val shakePhase = timeSec * 60f * 1.618f
        val shake = Vec3(
            x = sin(shakePhase) * impact * 8f,
            y = abs(cos(shakePhase * 1.31f)) * impact * 4f,
            z = cos(shakePhase * 0.83f) * impact * 7f,
        )
        // The target moves by only 24 % of the eye's offset, so the shake also tilts the view
        // slightly instead of only translating it.
        val camera = cameraRig.current.copy(
            eye = cameraRig.current.eye + shake,
            target = cameraRig.current.target + (shake * 0.24f),
        )

        Canvas(modifier = modifier.fillMaxSize()) {
            drawAtmosphere()
            val aspect = size.width / size.height
            // Aspect is clamped to at least 0.1 before the projection is built, which bounds very
            // tall or very narrow canvases.
            val viewProjection = camera.viewProjection(aspect.coerceAtLeast(0.1f))

            // The capacity leaves room for about 650 dynamic faces on top of the static quads, so
            // typical frames avoid regrowing the list.
            val faces = ArrayList<Face>(staticMap.quads.size + 650)
            for (quad in staticMap.quads) {
                projectWorldQuad(
                    out = faces,
                    viewProjection = viewProjection,
                    width = size.width,
                    height = size.height,
                    quad = quad,
                )
            }
            // Dynamic objects use the extrapolated snapshot, so they line up with the camera,
            // which was also aimed using extrapolated karts.
            addDynamics(faces, renderSnapshot, viewProjection)

            // Painter's ordering: faces with a larger clip-space w band are drawn first. Within
            // one band, lower height layers come first, then faces in the order they were added,
            // which keeps the draw order steady between frames.
            faces.sortWith(
                compareByDescending<Face> { face -> face.depthBand }
                    .thenBy { face -> face.layer }
                    .thenBy { face -> face.stableOrder },
            )
            // Filling the sorted faces is the only occlusion step; no depth buffer exists, so any
            // overlap the sort gets wrong is painted in the wrong order.
            drawFaces(faces)
            // Haze, weather particles, the player overlay and the speed and hit effects are
            // screen-space layers painted after the 3D pass, so they always sit on top of the
            // world.
            drawDepthHaze()
            drawArcticSnowfall(timeSec)
            drawDesertSand(timeSec)
            // Overlay is drawn only while the player's kart is alive.
            if (playerKart?.alive == true) {
                drawPlayerKartOverlay(playerKart, snapshot.playerBoatId)
            }
            drawSpeedFeedback(playerKart)
            drawPlayerImpactFeedback(playerKart)
        }
    }
}

// ==================== Background ====================

private const val TWO_PI = 6.2831855f

// A translucent wash over the upper part of the scene that fades out again further down.
internal fun DrawScope.drawDepthHaze() {
    // The desert gets a warm tint; the other themes a cool one.
    val desert = ArenaLayout.active.theme.dressing == ArenaTheme.Dressing.Desert
    // The gradient is stretched over the full canvas height, so the stops are fractions of the
    // screen, not of world depth.
    drawRect(
        brush = Brush.verticalGradient(
            0f to Color.Transparent,
            0.18f to if (desert) Color(0x22FFE8A0) else Color(0x1FE9FAFF), // start the haze
            0.30f to if (desert) Color(0x18E8C878) else Color(0x18D8F2F7), // thicken
            0.53f to Color.Transparent,                 // fades out again
            startY = 0f, endY = size.height,
        ),
    )
}

/**
 * Paints the screen-space sky backdrop first each frame. The 3D faces later cover whatever part of
 * it the world occupies.
 */
internal fun DrawScope.drawAtmosphere() {
    val theme = ArenaLayout.active.theme
    // Stops run from sky top through horizon and fog to a 35 % alpha shallow-water colour at the
    // bottom edge.
    drawRect(Brush.verticalGradient(
        // Full-height vertical sky: top colour down to the horizon.
        0f to drawAtmospherePacked(theme.skyTopArgb),
        0.42f to drawAtmospherePacked(theme.skyHorizonArgb),
        0.70f to drawAtmospherePacked(theme.fogArgb),
        1f to drawAtmospherePacked(theme.waterShallowArgb).copy(alpha = 0.35f)
    ))

    // A sun disc in the upper sky with a larger, lower-alpha fringe around it.
    val sun = drawAtmospherePacked(theme.sunArgb)
    val desertSun = theme.dressing == ArenaTheme.Dressing.Desert
    // The sun sits at 83 % of the width and 14.5 % of the height, and its radius follows the
    // shorter canvas side so it stays round in any orientation. Desert uses a larger, brighter
    // disc.
    drawCircle(
        sun.copy(alpha = if (desertSun) 0.55f else 0.40f),
        size.minDimension * if (desertSun) 0.13f else 0.095f,
        Offset(size.width * 0.83f, size.height * 0.145f)
    )
    // A translucent white fringe around the sun, always larger than the disc itself: 0.18 vs 0.13
    // of minDimension in desert, 0.13 vs 0.095 elsewhere.
    drawCircle(
        Color(0x33FFFFFF),
        size.minDimension * if (desertSun) 0.18f else 0.13f,
        Offset(size.width * 0.83f, size.height * 0.145f)
    )

    // Cloud puffs: their alpha depends on the dressing; the desert gets no clouds at all.
    val clouds = Color.White.copy(
        alpha = when (theme.dressing) {
            ArenaTheme.Dressing.Arctic -> 0.42f
            ArenaTheme.Dressing.Desert -> 0.22f
            else -> 0.76f
        }
    )
    if (theme.dressing != ArenaTheme.Dressing.Desert) {
        listOf(
            Offset(size.width * 0.13f, size.height * 0.170f),
            Offset(size.width * 0.50f, size.height * 0.105f),
            Offset(size.width * 0.70f, size.height * 0.235f),
        ).forEachIndexed { index, center ->
            val scale = size.minDimension * if (index == 1) 0.00125f else 0.00092f
            // Each puff is one flat oval plus three overlapping circles, all measured in units
            // multiplied by scale. The middle puff, index 1, uses a larger scale so it reads as
            // nearer.
            drawOval(
                color = clouds,
                topLeft = center - Offset(69f * scale, 18f * scale),
                size = Size(138f * scale, 36f * scale),
            )
            drawCircle(clouds, 28f * scale, center - Offset(33f * scale, 8f * scale))
            drawCircle(clouds, 36f * scale, center + Offset(12f * scale, -12f * scale))
            drawCircle(clouds.copy(alpha = 0.55f), 24f * scale, center + Offset(47f * scale, 2f * scale))
        }
    } else {
        // Arid: a faint dust haze on the horizon instead of clouds.
        drawRect(
            drawAtmospherePacked(theme.fogArgb).copy(alpha = 0.18f),
            topLeft = Offset(0f, size.height * 0.52f),
            size = Size(size.width, size.height * 0.28f)
        )
    }
}

// Draws the grenade predictors: landing discs and arcs for thrown depth charges, both for karts
// charging a throw and for projectiles already in flight.
private fun DrawScope.addGrenadePredictors(
    faces: MutableList<Face>,
    snapshot: GameSnapshot,
    vp: Mat4,
    w: Float,
    h: Float,
) {
    // The same green ring and dark shadow colours are shared by the kart previews and the
    // in-flight predictions.
    val ring = Color(0xFF48E868)
    val shadow = Color(0xCC081410)
    // Only living karts that hold a DepthCharge and have a positive lobChargeSec get a preview, so
    // the preview appears as soon as charging begins.
    snapshot.karts.forEach { kart ->
        if (!kart.alive || kart.heldPickup != PickupKind.DepthCharge || kart.lobChargeSec <= 0f) return@forEach
        // The throw is computed from the current charge fraction, so the landing disc and arc move
        // as charge builds.
        val aim = DepthChargeAim.throwFrom(kart, DepthChargeAim.charge01(kart.lobChargeSec))
        addGrenadeLandingDisc(faces, vp, w, h, aim.landing.x, aim.landing.y, aim.charge01, ring, shadow)
        // Every arc sample becomes a small six-sided prism 5 units tall at the sample's altitude,
        // so the arc is shown as a dotted trail.
        DepthChargeAim.arcSamples(aim).forEach { sample ->
            addWorldPrism(
                faces, vp, w, h,
                cx = sample.position.x,
                cz = sample.position.y,
                radius = 3.2f,
                y0 = sample.altitude,
                y1 = sample.altitude + 5f,
                side = ring.copy(alpha = 0.70f),
                top = Color.White.copy(alpha = 0.80f),
                sides = 6,
            )
        }
    }
    // For depth charges already in flight, only the remaining part of the arc is drawn, and the
    // landing disc uses full charge.
    snapshot.projectiles.forEach { projectile ->
        if (projectile.sourceKind != PickupKind.DepthCharge) return@forEach
        // If no landing point can be computed for the projectile, neither disc nor arc is drawn
        // for it.
        val landing = DepthChargeAim.landingInFlight(projectile) ?: return@forEach
        addGrenadeLandingDisc(faces, vp, w, h, landing.x, landing.y, 1f, ring, shadow)
        DepthChargeAim.remainingArc(projectile).forEach { sample ->
            addWorldPrism(
                faces, vp, w, h,
                cx = sample.position.x,
                cz = sample.position.y,
                radius = 3.2f,
                y0 = sample.altitude,
                y1 = sample.altitude + 5f,
                side = ring.copy(alpha = 0.55f),
                top = Color.White.copy(alpha = 0.70f),
                sides = 6,
            )
        }
    }
}

private fun DrawScope.addGrenadeLandingDisc(
    faces: MutableList<Face>,
    vp: Mat4,
    w: Float,
    h: Float,
    x: Float,
    z: Float,
    charge01: Float,
    ring: Color,
    shadow: Color,
) {
    // The outer radius grows with charge: charge 0.5 gives 66, an inner shadow of about 40.9 by
    // 31.7, and a centre dot of 8 by 6.
    val radius = 58f + charge01 * 16f
    // The three discs sit at rising heights of 1.6, 1.9 and 2.2, which places all three in height
    // layer 2. Among faces in the same depth band they then draw in insertion order: ring, then
    // shadow, then centre dot.
    addGroundDisc(faces, vp, w, h, x, z, radius, radius * 0.78f, 1.6f, ring.copy(alpha = 0.28f), 16, 0f)
    addGroundDisc(faces, vp, w, h, x, z, radius * 0.62f, radius * 0.48f, 1.9f, shadow, 16, 0f)
    addGroundDisc(faces, vp, w, h, x, z, 8f, 6f, 2.2f, ring.copy(alpha = 0.70f), 10, 0f)
}

// Feedback-effect drawing: turns game feedback events into world-space shapes
// for the perspective renderer.
private fun DrawScope.addFeedbackEvents(faces: MutableList<Face>, events: List<GameFeedbackEvent>, vp: Mat4) {
    // Each event's look is driven by its age alone, so effects play out the same way on every
    // frame rate.
    events.forEach { event ->
        val ttl = 0.58f
        // life fades from 1 to 0 over the effect's lifetime; progress runs the other way
        val life = (1f - event.ageSec / ttl).coerceIn(0f, 1f)
        // Events older than 0.58 s draw nothing. At age 0.29 s, life is 0.5 and progress is 0.5.
        if (life <= 0f) return@forEach
        val progress = 1f - life
        val x = event.position.x
        val z = event.position.y
        // golden-angle offset so neighbouring events don't line up
        val seed = (event.id * 2.399963f)
        // The direction length is floored at 0.001 to avoid dividing by zero. A zero direction
        // yields the unit components (0, 0).
        val directionLength = event.direction.length().coerceAtLeast(0.001f)
        val directionX = event.direction.x / directionLength
        val directionZ = event.direction.y / directionLength
        when (event.kind) {
            FeedbackEventKind.MuzzleFlash -> {
                // A flame column that widens as it ages, e.g. radius 15 at progress 0.5, while its
                // top sinks from 46 to 36 and its alpha fades with life.
                val spread = 9f + progress * 12f
                addWorldPrism(
                    faces, vp, size.width, size.height, x, z, spread, 19f, 36f + life * 10f,
                    Color(0xFFFF762D).copy(alpha = life),
                    Color(0xFFFFF1A0).copy(alpha = life), 8
                )
                addDirectionalShards(faces, vp, size.width, size.height, event, 5, 20f, Color(0xFFFFD24B), life)
            }
            // Projectile impacts and kart hits share a red scorch ring. Kart-to-kart impacts
            // switch to orange.
            FeedbackEventKind.ProjectileImpact, FeedbackEventKind.KartHit, FeedbackEventKind.KartImpact -> {
                val kart = event.kind == FeedbackEventKind.KartImpact
                val tint = if (kart) Color(0xFFFFB13D) else Color(0xFFFF5D4A)
                addGroundDisc(
                    faces, vp, size.width, size.height, x, z,
                    radiusX = 16f + progress * 48f,
                    radiusZ = 12f + progress * 34f,
                    y = 2.5f,
                    color = tint.copy(alpha = life * 0.34f),
                    segments = 12,
                    angle = seed
                )
                // The shard reach grows with the event amount clamped to 0..1, from 26 up to 46
                // units.
                addDirectionalShards(faces, vp, size.width, size.height, event, 8, 26f + event.amount.coerceIn(0f, 1f) * 20f, tint.lighten(0.3f), life)
            }
            FeedbackEventKind.PickupCollected -> {
                // The colour table lists every PickupKind plus null, so adding a kind needs a new
                // branch here.
                val tint = when (event.pickupKind) {
                    PickupKind.DeckGun -> Color(0xFF8EE7FF)
                    PickupKind.Surge -> Color(0xFFB07CFF)
                    PickupKind.NetGun -> Color(0xFFB8F0FF)
                    PickupKind.Ironclad -> Color(0xFFFFE156)
                    PickupKind.Cutlass -> Color(0xFFD8DEE6)
                    PickupKind.SeaMine, PickupKind.DecoyBuoy -> Color(0xFFFF6A4D)
                    PickupKind.Maelstrom -> Color(0xFF7CFF4A)
                    PickupKind.Torpedo, PickupKind.Broadside, PickupKind.DepthCharge -> Color(0xFFFFD13E)
                    null -> Color.White
                }
                addGroundDisc(
                    faces, vp, size.width, size.height, x, z,
                    radiusX = 22f + progress * 64f,
                    radiusZ = 22f + progress * 64f,
                    y = 3f + progress * 8f,
                    color = tint.copy(alpha = life * 0.30f),
                    segments = 14,
                    angle = seed
                )
                // Six columns on a ring that expands from radius 18 to 70 as the effect ages, with
                // the ring's rotation offset by the event seed.
                repeat(6) { i ->
                    val a = seed + i * (PI.toFloat() * 2f) / 6f
                    val r = 18f + progress * 52f
                    addWorldPrism(
                        faces, vp, size.width, size.height,
                        x + cos(a) * r, z + sin(a) * r,
                        3f + life * 2f, 9f + progress * 20f, 18f + progress * 34f,
                        tint.copy(alpha = life), Color.White.copy(alpha = life), 6
                    )
                }
            }
            // A large orange scorch plus seven dark smoke columns that start at the event centre
            // and spread out to radius 65 while growing taller.
            FeedbackEventKind.Knockout -> {
                addGroundDisc(
                    faces, vp, size.width, size.height, x, z,
                    radiusX = 34f + progress * 92f,
                    radiusZ = 29f + progress * 78f,
                    y = 2.8f,
                    color = Color(0xFFFF6B36).copy(alpha = life * 0.36f),
                    segments = 14,
                    angle = seed
                )
                repeat(7) { i ->
                    val a = seed + i * (PI.toFloat() * 2f) / 7f
                    val r = progress * 65f
                    addWorldPrism(
                        faces, vp, size.width, size.height,
                        x + cos(a) * r, z + sin(a) * r,
                        9f + progress * 7f, 8f + progress * 26f, 30f + progress * 70f,
                        Color(0xFF29323B).copy(alpha = life * 0.72f),
                        Color(0xFFB6C1C6).copy(alpha = life * 0.70f), 8
                    )
                }
            }
            // This disc is turned to face the event direction, while the impact discs use the seed
            // angle.
            FeedbackEventKind.DriftBoost -> {
                addGroundDisc(
                    faces, vp, size.width, size.height, x, z,
                    radiusX = 28f + progress * 52f,
                    radiusZ = 22f + progress * 38f,
                    y = 3f,
                    color = Color(0xFF4EE7F1).copy(alpha = life * 0.30f),
                    segments = 12,
                    angle = atan2(directionZ, directionX)
                )
                addDirectionalShards(faces, vp, size.width, size.height, event, 7, 32f, Color(0xFFFFCB3F), life)
            }
            FeedbackEventKind.DriftSpark -> {
                addDirectionalShards(faces, vp, size.width, size.height, event, 4, 17f, Color(0xFF61E7FF), life)
            }
            // These kinds draw nothing here.
            else -> Unit
        }
    }
}

private fun addDirectionalShards(
    faces: MutableList<Face>,
    vp: Mat4,
    w: Float,
    h: Float,
    event: GameFeedbackEvent,
    count: Int,
    distance: Float,
    color: Color,
    life: Float,
) {
    // The fan points along the event direction. When that direction is nearly zero, a
    // pseudo-random angle from the event id is used instead.
    val base = if (event.direction.length() > 0.01f) atan2(event.direction.y, event.direction.x) else event.id * 1.71f
    val progress = 1f - life
    // Shards fan across about 1.7 radians around the base angle. With count 5 the spacing is 0.34,
    // so offsets run from -0.68 to 0.68, plus a per-shard jitter of up to ±0.28.
    repeat(count) { i ->
        val spread = (i - (count - 1) * 0.5f) * (1.7f / count.coerceAtLeast(1))
        val angle = base + spread + sin(event.id * 0.73f + i * 1.9f) * 0.28f
        // Both ends move outward with progress, and the outer end reaches distance + 14 when life
        // hits 0.
        val inner = 5f + progress * distance * 0.28f
        val outer = 14f + progress * distance
        // Shards get thinner as they fade, from 3.5 units wide at life 1 to 1.5 at life 0.
        val width = 1.5f + life * 2f
        val nx = -sin(angle) * width
        val nz = cos(angle) * width
        // Inner ends are staggered at heights 14, 19 and 24 by index, and outer ends rise with
        // progress, so the shards splay upward.
        val pIn = Vec3(event.position.x + cos(angle) * inner, 14f + (i % 3) * 5f, event.position.y + sin(angle) * inner)
        val pOut = Vec3(event.position.x + cos(angle) * outer, 20f + progress * 34f + (i % 2) * 8f, event.position.y + sin(angle) * outer)
        // the last two corners coincide, so each shard is drawn as a triangle
        addQuad(
            faces, vp, w, h,
            Vec3(pIn.x + nx, pIn.y, pIn.z + nz),
            pOut,
            Vec3(pIn.x - nx, pIn.y, pIn.z - nz),
            Vec3(pIn.x - nx, pIn.y, pIn.z - nz),
            color.copy(alpha = life)
        )
    }
}

internal fun DrawScope.drawSpeedFeedback(player: Kart?) {
    // Streaks start only above half speed. A speedRatio of 0.8 gives 0.6, and no upper clamp is
    // applied.
    val speedStrength = ((player?.speedRatio ?: 0f) - 0.5f).coerceAtLeast(0f) / 0.5f
    val driftStrength = player?.driftAmount?.coerceIn(0f, 1f) ?: 0f

    if (speedStrength > 0f) {
        val color = Color.White.copy(alpha = 0.15f * speedStrength)
        // Eight streaks per side, from 31 % down to about 85.6 % of the height, each slanted 5 px
        // downward and lengthened by speed.
        repeat(8) { index ->
            val y = size.height * (0.31f + index * 0.078f)
            val length = size.width * (0.028f + index * 0.004f) * speedStrength
            drawLine(
                color = color,
                start = Offset(0f, y),
                end = Offset(length, y + 5f),
                strokeWidth = 1.5f + speedStrength * 2.5f,
            )
            drawLine(
                color = color,
                start = Offset(size.width, y),
                end = Offset(size.width - length, y + 5f),
                strokeWidth = 1.5f + speedStrength * 2.5f,
            )
        }
    }

    // Cyan on the left edge and amber on the right, only once drift exceeds 0.12. copy replaces
    // the colours' own alpha with drift × 0.1.
    if (driftStrength > 0.12f) {
        drawRect(
            brush = Brush.horizontalGradient(
                0.0f to Color(0x223ECFE5).copy(alpha = driftStrength * 0.1f),
                0.22f to Color.Transparent,
                0.78f to Color.Transparent,
                1.0f to Color(0x22FFB03B).copy(alpha = driftStrength * 0.1f),
            ),
        )
    }
}

internal fun DrawScope.drawPlayerImpactFeedback(player: Kart?) {
    // The flash fades over 0.14 s of hitFlashTimer, e.g. 0.07 s left gives alpha 0.06.
    val flash = ((player?.hitFlashTimer ?: 0f) / 0.14f).coerceIn(0f, 1f)
    if (flash > 0f) {
        drawRect(
            color = Color(0xFFFFE8D1).copy(alpha = flash * 0.12f),
        )
    }
}

private fun DrawScope.drawFaces(faces: List<Face>) {
    // Each face becomes a new closed Path. Faces with fewer than three points are skipped.
    faces.forEach { face ->
        if (face.points.size >= 3) {
            val path = Path().apply {
                moveTo(face.points[0].x, face.points[0].y)
                for (index in 1 until face.points.size) {
                    lineTo(face.points[index].x, face.points[index].y)
                }
                close()
            }
            drawPath(path, face.color)
        }
    }
}

/**
 * Static world quads go through the same clip, cull and light path as the dynamic objects.
 */
private fun projectWorldQuad(out: MutableList<Face>, viewProjection: Mat4, width: Float, height: Float, quad: WorldQuad) {
    addQuad(out, viewProjection, width, height, quad.a, quad.b, quad.c, quad.d, quad.color)
}

/**
 * Builds a rival kart from stacked prisms and boxes in kart-local units scaled by s, plus ground
 * effects for shield, boost, spawn protection, foul, wake and drift. Local x points forward along
 * angle and local z points to the side.
 */
private fun addKart(
    faces: MutableList<Face>,
    vp: Mat4,
    w: Float,
    h: Float,
    kart: Kart,
    playerBoatId: String,
) {
    val x = kart.position.x
    val z = kart.position.y
    val angle = kart.angle
    val disabled = kart.foulTimer > 0f
    // Colour priority: the foul tint wins over the hit flash, which wins over the team colour.
    val bodyColor = when {
        disabled -> Color(0xFFD4F0FF)
        kart.hitFlashTimer > 0f -> Color.White
        else -> teamColor(kart.team, playerBoatId)
    }
    val bodyLow = bodyColor.darken(.25f)
    val driverColor = if (kart.isPlayer) Color(0xFF8FDC3A) else bodyColor.lighten(.18f)
    val s = 1.1f
    val lift = kart.altitude

    // Shield ring on the ground beneath the scaled hull.
    if (kart.shieldTimer > 0f) {
        addGroundDisc(faces, vp, w, h, x, z, 55f * s, 39f * s, 1.6f, Color(0x3341D8F2), 12, angle)
    }

    // The forward and side unit vectors in the x-z plane are shared by the wake, skid and
    // lateral-speed maths below.
    val forwardX = cos(angle)
    val forwardZ = sin(angle)
    val sideX = -forwardZ
    val sideZ = forwardX
    // The velocity component along the side axis picks the skid direction when driftDirection is
    // near zero. A lateral speed of exactly 0 counts as positive.
    val lateralSpeed = kart.velocity.x * sideX + kart.velocity.y * sideZ

    // Drift direction, falling back to the side the kart is currently sliding toward.
    val signedDrift = (if (abs(kart.driftDirection) > .01f) kart.driftDirection else if (lateralSpeed >= 0f) 1f else -1f)
    // A charged but not yet sliding kart still shows skids, at 78 % of its charge.
    val drift = max(kart.driftAmount, kart.driftCharge * .78f).coerceIn(0f, 1f)
    // A drift boost counts as full boost while its timer is at least 0.75 s, e.g. 0.3 s left gives
    // 0.4.
    val blue = max(kart.boostAmount, (kart.driftBoostTimer / .75f).coerceIn(0f, 1f))

    when {
        blue > .02f -> addGroundDisc(
            faces,
            vp,
            w,
            h,
            x,
            z,
            (54f + blue * 14f) * s,
            (38f + blue * 8f) * s,
            1.8f,
            Color(0xFF4DE5F2).copy(alpha = .10f + blue * .14f),
            12,
            angle,
        )
    }

    if (kart.invulnerabilityTimer > 0f) {
        // The bubble fades out over the last 0.18 s of invulnerability, e.g. 0.09 s left gives
        // alpha 0.5.
        addSpawnBubble(
            faces,
            vp,
            w,
            h,
            x,
            z,
            lift,
            54f * s,
            40f * s,
            (if (kart.invulnerabilityTimer < .18f) {
                (kart.invulnerabilityTimer / .18f).coerceIn(0f, 1f)
            } else {
                1f
            }),
        )
    }

    if (disabled) {
        addGroundDisc(
            faces,
            vp,
            w,
            h,
            x,
            z,
            68f * s,
            52f * s,
            3f,
            Color(0xFFB8E8FF).copy(alpha = .32f),
            14,
            angle,
        )
    }

    // Speed wake: two trailing streaks and a churn disc behind the kart.
    if (kart.speedRatio > .12f) {
        // Wake strength rescales speedRatio from 0.12..1 to 0..1, e.g. 0.56 gives 0.5 and a wake
        // 165 units long plus 70 per unit of boost.
        val strength = ((kart.speedRatio - .12f) / .88f).coerceIn(0f, 1f)
        val length = 80f + strength * 170f + blue * 70f
        // Two streaks per kart, one on each side, each widening from 10 units at the stern to 26
        // at the tail. The side offsets are in world units and are not multiplied by s.
        listOf(-1f, 1f).forEach { side ->
            val near = kartPoint(x, z, angle, s, -52f, 30f * side)
            val far = kartPoint(x, z, angle, s, -52f - length, (52f + strength * 26f) * side)
            addQuad(
                faces,
                vp,
                w,
                h,
                Vec3(near.x - sideX * 5f, 1.5f, near.z - sideZ * 5f),
                Vec3(far.x - sideX * 13f, 1.5f, far.z - sideZ * 13f),
                Vec3(far.x + sideX * 13f, 1.5f, far.z + sideZ * 13f),
                Vec3(near.x + sideX * 5f, 1.5f, near.z + sideZ * 5f),
                Color(0xFFEAFCFF).copy(alpha = .12f + strength * .26f),
            )
        }

        // A churn disc sits 62 local units behind the kart centre.
        val swirl = kartPoint(x, z, angle, s, -62f, 0f)
        addGroundDisc(faces, vp, w, h, swirl.x, swirl.z, (34f + strength * 14f) * s, (24f + strength * 9f) * s, 2f, Color(0xFFF4FEFF).copy(alpha = .16f + strength * .28f), 10, angle)
    }

    // Drift skid ribbons and smoke puffs behind both rear corners.
    if (drift > .06f) {
        // Skids trail from both rear corners and are pushed sideways by 22 toward the drift
        // direction. They grow longer with drift, from 64 to 94 units.
        listOf(-38f, 38f).forEach { side ->
            val rearKart = kartPoint(x, z, angle, s, -24f, side)
            val left = kartPoint(x, z, angle, s, -64f - drift * 30f, side + signedDrift * 22f)
            addQuad(
                faces,
                vp,
                w,
                h,
                Vec3(rearKart.x - sideX * 4f, 2.5f, rearKart.z - sideZ * 4f),
                Vec3(left.x - sideX * 9f, 2.5f, left.z - sideZ * 9f),
                Vec3(left.x + sideX * 9f, 2.5f, left.z + sideZ * 9f),
                Vec3(rearKart.x + sideX * 4f, 2.5f, rearKart.z + sideZ * 4f),
                Color(0xFFDFF8FF).copy(alpha = .22f * drift),
            )

            // Three puffs per corner that climb (9, 17, 25), grow and fade (alpha 0.42, 0.33,
            // 0.24, all multiplied by drift) further back.
            repeat(3) { puff ->
                val back = kartPoint(x, z, angle, s, -30f - puff * 21f, side + signedDrift * puff * 11f)
                val alpha = (.42f - puff * .09f) * drift
                addGroundDisc(faces, vp, w, h, back.x, back.z, 15f + puff * 7f, 11f + puff * 5f, 9f + puff * 8f, Color(0xFFF6FDFF).copy(alpha = alpha), 8, angle + puff)
            }
        }
    }

    // Pale halo under the kart that brightens with speed.
    addGroundDisc(faces, vp, w, h, x, z, 62f * s, 50f * s, 5f, Color(0xFFF2FDFF).copy(alpha = .30f + kart.speedRatio * .22f), 14, angle)

    // Main hull outline with a pointed nose.
    addKartPrism(
        faces, vp, w, h, x, z, angle, s, lift,
        listOf(
            LocalPoint(-52f, -24f), LocalPoint(18f, -26f), LocalPoint(40f, -18f),
            LocalPoint(54f, 0f), LocalPoint(40f, 18f), LocalPoint(18f, 26f), LocalPoint(-52f, 24f),
        ), 8f, 26f, bodyLow, bodyColor,
    )

    // Side pods with a team-coloured strip on top.
    listOf(-1f, 1f).forEach { side ->
        val yaw = 20f * side
        val tail = 56f * side
        // min and max order the pod's z range for both sides: side -1 gives -56..-20, side +1
        // gives 20..56.
        addKartPrism(
            faces, vp, w, h, x, z, angle, s, lift,
            chamferedRect(-49f, 49f, min(yaw, tail), max(yaw, tail), 14f),
            6f, 22f, Color(0xFFCBD8E4), Color(0xFFEDF4FA),
        )
        // The team-coloured strip sits 4 units inside each pod edge and just above the pod top.
        addKartBox(
            faces, vp, w, h, x, z, angle, s, lift,
            -16f, 28f, 22f, 25f, min(yaw, tail) + 4f, max(yaw, tail) - 4f,
            bodyLow, bodyColor,
        )
    }

    // Deck plate with two dark strakes along it.
    addKartPrism(faces, vp, w, h, x, z, angle, s, lift, chamferedRect(-46f, 30f, -20f, 20f, 8f), 26f, 30f, Color(0xFFCBD8E4), Color(0xFFEDF4FA))
    listOf(-23f, 23f).forEach { side ->
        addKartBox(faces, vp, w, h, x, z, angle, s, lift, -52f, 38f, 22f, 26f, side - 2f, side + 2f, Color(0xFF11161D), Color(0xFF1B232D))
    }

    // Dark rear panel and the exhaust housing behind it.
    addKartBox(faces, vp, w, h, x, z, angle, s, lift, -54f, -48f, 8f, 28f, -22f, 22f, Color(0xFF17222E), Color(0xFF2A3644))
    // The housing's y range of 7..17 overlaps the rear panel, so the two read as one part.
    addKartPrism(faces, vp, w, h, x, z, angle, s, lift, chamferedRect(-62f, -50f, -8f, 8f, 4f), 7f, 17f, Color(0xFFD9A62F), Color(0xFFFFD24A))

    // Upper shell pieces.
    addKartBox(faces, vp, w, h, x, z, angle, s, lift, 10f, 30f, 30f, 34f, -14f, 14f, Color(0xFFD97423), Color(0xFFFF8F2E))
    addKartBox(faces, vp, w, h, x, z, angle, s, lift, 12f, 17f, 34f, 41f, -16f, 16f, Color(0xFF1A222C), Color(0xFF303B48))
    addKartPrism(faces, vp, w, h, x, z, angle, s, lift, chamferedRect(-10f, 11f, -17f, 17f, 6f), 29f, 36f, Color(0xFF1C2837), Color(0xFF3B4A5B))

    // Driver: torso, round head and two small dark eye pieces.
    addKartBox(faces, vp, w, h, x, z, angle, s, lift, -12f, 6f, 34f, 48f, -10f, 10f, driverColor.darken(.12f), driverColor)
    // The head is a ten-sided prism used as a round shape. The two dark boxes after it are the
    // eyes, one each side of the centreline.
    addKartPrism(faces, vp, w, h, x, z, angle, s, lift, regularPolygon(-1f, 0f, 15f, 10), 46f, 66f, driverColor, driverColor.lighten(.22f))
    addKartBox(faces, vp, w, h, x, z, angle, s, lift, 8f, 13f, 54f, 60f, -7f, -2f, Color(0xFF1A1A1A), Color(0xFF333333))
    addKartBox(faces, vp, w, h, x, z, angle, s, lift, 8f, 13f, 54f, 60f, 2f, 7f, Color(0xFF1A1A1A), Color(0xFF333333))

    // Exhaust plume grows with speed and changes colour while boosting.
    if (kart.speedRatio > .32f || blue > 0f) {
        // The plume grows with speed above 0.32 or with boost, whichever is larger. It turns cyan
        // and opaque once boost exceeds 0.1.
        val flame = max((kart.speedRatio - .32f) / .68f, blue).coerceIn(0f, 1f)
        addKartPrism(
            faces, vp, w, h, x, z, angle, s, lift,
            chamferedRect(-70f - flame * 22f, -58f, -9f, 9f, 4f),
            6f, 20f + flame * 12f,
            if (blue > .1f) Color(0xFF24CFEA).copy(alpha = .85f) else Color(0xFFDFF8FF).copy(alpha = .72f),
            if (blue > .1f) Color.White else Color(0xFFF6FEFF),
        )
    }

    // Hit flash: a ring of eight shards around the kart.
    if (kart.hitFlashTimer > 0f) {
        // Eight spikes spaced evenly around the kart, with outer tips alternating between two
        // heights. Each quad repeats a corner, so it reduces to a triangle.
        val count = 8
        repeat(count) { index ->
            val theta = angle + 2f * PI.toFloat() * index / count
            val inner = Vec3(x + cos(theta) * 38f * s, 24f * s, z + sin(theta) * 38f * s)
            val outer = Vec3(x + cos(theta) * 63f * s, (36f + (index % 2) * 9f) * s, z + sin(theta) * 63f * s)
            val lateralX = -sin(theta) * 3f
            val lateralZ = cos(theta) * 3f
            addQuad(
                faces,
                vp,
                w,
                h,
                Vec3(inner.x + lateralX, inner.y, inner.z + lateralZ),
                outer,
                Vec3(inner.x - lateralX, inner.y, inner.z - lateralZ),
                Vec3(inner.x - lateralX, inner.y, inner.z - lateralZ),
                Color(0xFFFFE16A),
            )
        }
    }
}

/**
 * Builds a box rotated by angle around (cx, cz) from local x and z bounds, as a four-point prism.
 */
private fun addOrientedBox(
    faces: MutableList<Face>,
    vp: Mat4,
    w: Float,
    h: Float,
    cx: Float,
    cz: Float,
    angle: Float,
    lx0: Float,
    lx1: Float,
    y0: Float,
    y1: Float,
    lz0: Float,
    lz1: Float,
    side: Color,
    top: Color,
) = addLocalPrism(
    faces,
    vp,
    w,
    h,
    cx,
    cz,
    angle,
    listOf(LocalPoint(lx0, lz0), LocalPoint(lx1, lz0), LocalPoint(lx1, lz1), LocalPoint(lx0, lz1)),
    y0,
    y1,
    side,
    top,
)

/**
 * Turns a local outline into a vertical prism: a fanned top cap plus one wall per outline edge.
 * The walls and cap go through addQuad, which culls by projected winding, so outline order decides
 * which side of each wall can be seen.
 */
private fun addLocalPrism(
    faces: MutableList<Face>,
    vp: Mat4,
    w: Float,
    h: Float,
    cx: Float,
    cz: Float,
    angle: Float,
    points: List<LocalPoint>,
    y0: Float,
    y1: Float,
    side: Color,
    top: Color,
) {
    // At least three points are needed to enclose an area; anything less adds nothing.
    if (points.size < 3) return
    // Bottom and top rings share x and z and differ only in height, so the prism is always
    // upright.
    val bottom = points.map { point ->
        val world = localPoint(cx, cz, angle, point.x, point.z)
        Vec3(world.x, y0, world.z)
    }
    val upper = points.map { point ->
        val world = localPoint(cx, cz, angle, point.x, point.z)
        Vec3(world.x, y1, world.z)
    }
    // Top face is drawn as a triangle fan around the centroid of the upper outline.
    val apex = Vec3(
        upper.sumOf { it.x.toDouble() }.toFloat() / upper.size,
        y1,
        upper.sumOf { it.z.toDouble() }.toFloat() / upper.size,
    )
    for (index in points.indices) {
        val next = (index + 1) % points.size
        // Neighbouring cap triangles alternate between two close shades so the facets stay
        // readable after lighting.
        addQuad(faces, vp, w, h, apex, upper[index], upper[next], upper[next], if (index % 2 == 0) top else top.darken(.025f))
        // A four-step shade cycle gives neighbouring walls different tones on top of the sun
        // lighting in addQuad.
        val wall = when (index % 4) {
            0 -> side.lighten(.08f)
            1 -> side
            2 -> side.darken(.18f)
            else -> side.darken(.08f)
        }
        // Wall corners run bottom-this, bottom-next, upper-next, upper-this, so each wall keeps
        // the same winding relative to the outline order used for the top.
        addQuad(faces, vp, w, h, bottom[index], bottom[next], upper[next], upper[index], wall)
    }
}

/**
 * Draws a translucent ellipsoid shell made of 8 latitude stacks by 14 longitude sectors, 112 quads
 * in all, centred above base.
 */
private fun addSpawnBubble(faces: MutableList<Face>, vp: Mat4, w: Float, h: Float, cx: Float, cz: Float, base: Float, radius: Float, previewHeight: Float, alpha: Float) {
    val stacks = 8
    val sectors = 14
    // The centre rises with the vertical radius: previewHeight 44 gives a centre 24.2 above base.
    val cy = base + 22f * (previewHeight / 40f)
    fun point(pi: Float, stack: Int, sector: Int): Vec3 {
        val phi = pi * stack / stacks
        val theta = PI.toFloat() * 2f * sector / sectors
        // phi runs from 0 at the top pole to pi at the bottom, so the shell spans radius
        // horizontally and previewHeight vertically.
        return Vec3(cx + cos(theta) * sin(phi) * radius, cy + cos(phi) * previewHeight, cz + sin(theta) * sin(phi) * radius)
    }
    val pi = PI.toFloat()
    for (stack in 0 until stacks) {
        val middle = stack + 0.5f
        // Opacity peaks at the equator: the top stack gets about 0.062 × alpha, and the stacks
        // nearest the middle about 0.358 × alpha.
        val opacity = (0.05f + 0.32f * sin(pi * middle / stacks) * sin(pi * middle / stacks)) * alpha
        val color = Color(0xFF8AF4FF).copy(alpha = opacity)
        for (sector in 0 until sectors) {
            // At the poles, sin(phi) is 0, so two corners coincide and the dedupe pass in addQuad
            // leaves a triangle.
            addQuad(faces, vp, w, h,
                point(pi, stack, sector),
                point(pi, stack + 1, sector),
                point(pi, stack + 1, sector + 1),
                point(pi, stack, sector + 1),
                color)
        }
    }
}


/**
 * An axis-aligned regular prism centred at (cx, cz), with its first vertex toward negative z.
 */
private fun addWorldPrism(faces: MutableList<Face>, vp: Mat4, w: Float, h: Float, cx: Float, cz: Float, radius: Float, y0: Float, y1: Float, side: Color, top: Color, sides: Int) {
    addLocalPrism(faces, vp, w, h, cx, cz, 0f, regularPolygon(0f, 0f, radius, sides), y0, y1, side, top)
}

/**
 * Builds an elliptical disc at height y from triangle slices around the centre. radiusX runs along
 * local x and radiusZ along local z after rotation by angle.
 */
private fun addGroundDisc(faces: MutableList<Face>, vp: Mat4, w: Float, h: Float, cx: Float, cz: Float, radiusX: Float, radiusZ: Float, y: Float, color: Color, segments: Int, angle: Float) {
    val center = Vec3(cx, y, cz)
    val pts = List(segments) { index ->
        val theta = 6.2831855f * index / segments
        localPoint(cx, cz, angle, cos(theta) * radiusX, sin(theta) * radiusZ).let { Vec3(it.x, y, it.z) }
    }
    for (index in pts.indices) {
        // Each slice repeats its last corner, so it becomes a three-point polygon after dedupe.
        addQuad(faces, vp, w, h, center, pts[index], pts[(index + 1) % pts.size], pts[(index + 1) % pts.size], color)
    }
}

/**
 * Rotates the local offset by angle in the x-z plane and adds the centre. Angle pi/2 turns (10, 0)
 * into (cx, cz + 10). The y returned is always 0, and callers set their own height.
 */
private fun localPoint(cx: Float, cz: Float, angle: Float, lx: Float, lz: Float): Vec3 {
    val cosA = cos(angle)
    val sinA = sin(angle)
    return Vec3(cx + lx * cosA - lz * sinA, 0f, cz + lx * sinA + lz * cosA)
}

/**
 * An octagonal outline that cuts each rectangle corner by corner units. A corner above half the
 * width or depth makes the edges cross.
 */
private fun chamferedRect(x0: Float, x1: Float, z0: Float, z1: Float, corner: Float): List<LocalPoint> =
    listOf(LocalPoint(x0 + corner, z0), LocalPoint(x1 - corner, z0), LocalPoint(x1, z0 + corner),
        LocalPoint(x1, z1 - corner), LocalPoint(x1 - corner, z1), LocalPoint(x0 + corner, z1),
        LocalPoint(x0, z1 - corner), LocalPoint(x0, z0 + corner))

/**
 * The first vertex sits at theta -pi/2, i.e. (cx, cz - radius), and the rest follow at equal
 * steps.
 */
private fun regularPolygon(cx: Float, cz: Float, radius: Float, sides: Int): List<LocalPoint> =
    List(sides) { index ->
        val theta = -PI.toFloat() / 2f + 6.2831855f * index / sides
        LocalPoint(cx + cos(theta) * radius, cz + sin(theta) * radius)
    }

/**
 * The single path by which every world polygon reaches the screen: it transforms to clip space,
 * clips, culls back-facing or degenerate results, maps to pixels, picks depth band and layer, and
 * applies sun lighting before appending a Face.
 */
private fun addQuad(faces: MutableList<Face>, vp: Mat4, screenW: Float, screenH: Float, a: Vec3, b: Vec3, c: Vec3, d: Vec3, color: Color) {
    // Four corners go in, but repeated corners are allowed, which is how triangles are passed.
    var poly = listOf(a, b, c, d).map { vp.transform(it).let { v -> ClipVertex(v[0], v[1], v[2], v[3]) } }
    // Any non-finite clip coordinate drops the whole quad before clipping.
    if (poly.any { !it.x.isFinite() || !it.y.isFinite() || !it.z.isFinite() || !it.w.isFinite() }) return
    // Clip against the six frustum planes in clip space.
    for (dist in listOf<(ClipVertex) -> Float>(
        { it.w + it.x }, { it.w - it.x }, { it.w + it.y },
        { it.w - it.y }, { it.w + it.z }, { it.w - it.z }
    )) {
        // This is Sutherland–Hodgman clipping, one plane at a time. A polygon left with fewer than
        // three vertices at any stage is discarded.
        poly = clipPolygon(poly, dist)
        if (poly.size < 3) return
    }
    // Removes the repeated corners and the coincident intersection points that clipping can leave
    // behind.
    poly = dedupePolygon(poly)
    if (poly.size < 3) return

    // The perspective divide is safe here because clipping kept every vertex with w ≥ |x|, and so
    // w ≥ 0.
    val ndc = poly.map { Offset(it.x / it.w, it.y / it.w) }
    var signedArea = 0f
    // The shoelace sum is twice the signed area. In y-up NDC, a negative sum means clockwise
    // order.
    for (index in ndc.indices) {
        val next = (index + 1) % ndc.size
        val current = ndc[index]
        val neighbor = ndc[next]
        signedArea += current.x * neighbor.y - neighbor.x * current.y
    }
    // Keep only faces whose projected signed area is negative.
    if (!signedArea.isFinite() || signedArea >= -1e-10f) return

    // NDC -1..1 is mapped to pixels, with y flipped so +1 lands at the top of the canvas.
    val screen = ndc.map { point ->
        Offset((point.x * 0.5f + 0.5f) * screenW, (1f - (point.y * 0.5f + 0.5f)) * screenH)
    }
    // Sorting uses the farthest vertex's w, so a face that spans a range of depths is ordered by
    // its far end.
    val depth = poly.maxOf { it.w }
    val maximumWorldY = maxOf(a.y, b.y, c.y, d.y)
    // The layer comes from the original corners' world height: a disc at y 1.6 is layer 2, a quad
    // topping out at 0.5 is layer 1, anything from 2.5 up is layer 3.
    val layer = when {
        maximumWorldY < -0.5f -> 0
        maximumWorldY < 0.75f -> 1
        maximumWorldY < 2.5f -> 2
        else -> 3
    }
    // The list size before the append acts as the insertion index, the last tie-breaker in the
    // sort.
    val stableOrder = faces.size
    // The face normal is taken from the first three unclipped corners, so the corner order fixes
    // its direction.
    val raw = (b - a).cross(c - a).normalized()
    // Normals pointing strongly downward are flipped, so tops wound either way are lit as upward
    // faces.
    val normal = if (raw.y < -0.65f) -raw else raw
    val sun = Vec3(-0.34f, 0.82f, -0.46f).normalized()
    // Only faces that point toward the fixed sun direction receive diffuse light; faces pointing
    // away get none.
    val diffuse = normal.dot(sun).coerceAtLeast(0f)
    // Lighting fades out for translucent colours: alpha 1 is lit fully and alpha 0.45 or less is
    // left unlit, so glows and effects keep their exact tint.
    val materialStrength = ((color.alpha - 0.45f) / 0.55f).coerceIn(0f, 1f)
    val directionalLight = 0.74f + diffuse * 0.24f + abs(normal.y) * 0.06f
    // An opaque upward face gets about 0.74 + 0.82 × 0.24 + 0.06 ≈ 0.997, while a face pointing
    // away from the sun gets at least 0.74.
    val light = 1f + (directionalLight - 1f) * materialStrength
    val shaded = color.copy(
        red = (color.red * light).coerceIn(0f, 1f),
        green = (color.green * light).coerceIn(0f, 1f),
        blue = (color.blue * light).coerceIn(0f, 1f))
    // The depth band is the farthest w divided by 4 and truncated, e.g. 803.7 becomes band 200, so
    // faces within a few units of depth share a band and fall back to layer order.
    faces.add(Face(screen, depth, shaded, (depth / 4f).toInt(), layer, stableOrder))
}

/**
 * Clips a closed polygon against one plane, keeping vertices whose distance is ≥ 0 and inserting
 * an intersection on every edge that crosses the plane.
 */
private fun clipPolygon(input: List<ClipVertex>, distance: (ClipVertex) -> Float): List<ClipVertex> {
    if (input.isEmpty()) return emptyList()
    val output = ArrayList<ClipVertex>(input.size + 1)
    var previous = input.last()
    var previousDistance = distance(previous)
    for (current in input) {
        val currentDistance = distance(current)
        val previousInside = previousDistance >= 0f
        val currentInside = currentDistance >= 0f
        if (previousInside != currentInside) {
            val denominator = previousDistance - currentDistance
            // With a previous distance of 2 and a current distance of -6, t = 2 / 8 = 0.25 along
            // the edge. A near-zero denominator falls back to the previous vertex.
            val progress = if (abs(denominator) < 1e-7f) 0f else previousDistance / denominator
            output += previous.lerp(current, progress.coerceIn(0f, 1f))
        }
        // An inside vertex is kept after any crossing point, which keeps the original winding.
        if (currentInside) output += current
        previous = current
        previousDistance = currentDistance
    }
    return output
}

/**
 * Drops a vertex when all four clip components are within 1e-5 of the one kept before it.
 */
private fun dedupePolygon(input: List<ClipVertex>): List<ClipVertex> {
    if (input.size < 2) return input
    val output = ArrayList<ClipVertex>(input.size)
    for (point in input) {
        val last = output.lastOrNull()
        val duplicate = last != null && abs(last.x - point.x) < 1e-5f && abs(last.y - point.y) < 1e-5f &&
            abs(last.z - point.z) < 1e-5f && abs(last.w - point.w) < 1e-5f
        if (!duplicate) {
            output += point
        }
    }
    // Because the polygon is closed, a last vertex that equals the first is also removed.
    if (output.size > 2) {
        val first = output.first()
        val last = output.last()
        if (abs(first.x - last.x) < 1e-5f && abs(first.y - last.y) < 1e-5f &&
            abs(first.z - last.z) < 1e-5f && abs(first.w - last.w) < 1e-5f) {
            output.removeAt(output.lastIndex)
        }
    }
    return output
}

/**
 * Masking to the low 32 bits keeps a negative Int, one with an alpha byte of 0x80 or more, from
 * being sign-extended when it is widened to Long.
 */
private fun drawAtmospherePacked(argb: Int): Color = Color(argb.toLong() and 0xFFFFFFFFL)

private fun drawPlayerKartOverlayPoint(cx: Float, scale: Float, base: Float, dx: Float, dy: Float) = Offset(cx + dx * scale, base + dy * scale)

/** Falling snowflakes — only in the arctic theme, deterministic per frame time. */
private fun DrawScope.drawArcticSnowfall(t: Float) {
    // Flake positions depend only on the index and t, so nothing is stored between frames and
    // every frame with the same time draws the same flakes.
    if (ArenaLayout.active.theme.dressing != ArenaTheme.Dressing.Arctic) return
    val w = size.width
    val h = size.height
    val count = 160
    for (i in 0 until count) {
        // Int multiply wraps before widening to Long for the offset
        val s = i * 747796405 + 2891336453L
        // Three depth layers cycle by index: nearer flakes are larger and more opaque.
        val layer = i % 3
        val radius = when (layer) { 0 -> 3.4f; 1 -> 2.2f; else -> 1.3f }
        // Here s is always positive, so fall speed lies in 64..111 px/s and sway in 16..43 px/s.
        val fall = 64f + (s % 48)
        val sway = 16f + ((s ushr 6) % 28)
        val sx = ((s ushr 3) % 10000) / 10000f
        val sy = ((s ushr 13) % 10000) / 10000f
        // Positions wrap over a span 20 px wider than the screen and are shifted back by 10, so
        // flakes leave and re-enter off-screen.
        val x = ((sx * (w + 20f)) + t * sway) % (w + 20f) - 10f
        val y = ((sy * (h + 24f)) + t * fall) % (h + 24f) - 12f
        val alpha = when (layer) { 0 -> 0.58f; 1 -> 0.34f; else -> 0.16f }
        drawCircle(Color.White.copy(alpha = alpha), radius, Offset(x, y))
    }
}

/** Blowing sand grains — only in the desert theme. */
private fun DrawScope.drawDesertSand(t: Float) {
    // Uses the same seeding scheme as the snow, with a different offset, fewer particles and
    // mostly sideways motion.
    if (ArenaLayout.active.theme.dressing != ArenaTheme.Dressing.Desert) return
    // Width and height are captured here because the loop below declares a local named size that
    // hides DrawScope.size.
    val w = size.width
    val h = size.height
    val sand = Color(0xFFE8C878)
    val count = 110
    for (i in 0 until count) {
        val s = i * 747796405 + 1664525
        val layer = i % 3
        // This local size is the grain's radius in pixels. Grains are drawn as flat ovals 2.4
        // times that wide and 0.55 times that tall.
        val size = when (layer) { 0 -> 2.8f; 1 -> 1.8f; else -> 1.1f }
        val drift = 88f + (s % 54)
        val fall = 8f + ((s ushr 8) % 12)
        val sx = ((s ushr 3) % 10000) / 10000f
        val sy = ((s ushr 13) % 10000) / 10000f
        // Grains wrap over a span 28 px wider than the screen and are shifted back by 14, so they
        // enter and leave off-screen.
        val x = ((sx * (w + 28f)) + t * drift) % (w + 28f) - 14f
        val y = ((sy * (h + 16f)) + t * fall) % (h + 16f) - 8f
        val alpha = when (layer) { 0 -> 0.28f; 1 -> 0.16f; else -> 0.08f }
        drawOval(sand.copy(alpha = alpha), Offset(x, y), Size(size * 2.4f, size * 0.55f))
    }
}

// Adds the moving scene objects to the face list: geysers, pickups, mines,
// drift logs, feedback events, rival karts and projectiles.
private fun DrawScope.addDynamics(
    faces: MutableList<Face>,
    snapshot: GameSnapshot,
    vp: Mat4,
) {
    // Each geyser gets a rotating base ring and two nested pillars whose height and width follow
    // its intensity at the current match time.
    for (geyser in ArenaLayout.geysers) {
        val pulse = geyser.intensityAt(snapshot.matchTimeSec)
        // Plume height runs from 300 at zero pulse to 560 at pulse 1.
        val plumeHeight = 300f + pulse * 260f
        val pillarRadius = geyser.radius * (0.32f + pulse * 0.12f)
        val cx = geyser.centerX; val cz = geyser.centerZ
        addGroundDisc(faces, vp, size.width, size.height, cx, cz, geyser.radius * 1.05f, geyser.radius * 1.05f, 10f, Color(0x88E8FFFF), 14, snapshot.matchTimeSec * 1.4f)
        addWorldPrism(faces, vp, size.width, size.height, cx, cz, pillarRadius, 8f, 8f + plumeHeight, Color(0x6649E9FF), Color(0xAAE8FFFF), 8)
        // The inner pillar is 55 % of the outer radius and 8 % taller, so its brighter top rises
        // above the outer one.
        addWorldPrism(faces, vp, size.width, size.height, cx, cz, pillarRadius * 0.55f, 8f, 8f + plumeHeight * 1.08f, Color(0x8894F6FF), Color(0xCCF5FFFF), 7)
    }

    // pickups — floating boat-part pedestals
    for (pickup in snapshot.pickups) {
        // The when lists every PickupKind with no else, so a new kind fails to compile until it is
        // given a colour here.
        val accent = when (pickup.kind) {
            PickupKind.DeckGun -> Color(0xFF8EE7FF)
            PickupKind.Cutlass -> Color(0xFFD8DEE6)
            PickupKind.NetGun -> Color(0xFFFF7538)
            PickupKind.Ironclad -> Color(0xFFFFE156)
            PickupKind.Surge -> Color(0xFFB07CFF)
            PickupKind.SeaMine, PickupKind.DecoyBuoy -> Color(0xFFFF6A4D)
            PickupKind.Maelstrom -> Color(0xFF7CFF4A)
            PickupKind.Broadside -> Color(0xFFFF9C39)
            PickupKind.DepthCharge -> Color(0xFF3DCF6A)
            PickupKind.Torpedo -> Color(0xFFFFD23F)
        }
        // Bob and spin share one phase, offset by pickup id so neighbouring pickups move out of
        // step. The bob swings ±4 units.
        val bob = sin(snapshot.matchTimeSec * 2.8f + pickup.id * 1.7f) * 4f
        val spin = snapshot.matchTimeSec * 2.8f + pickup.id * 1.7f
        val px = pickup.position.x; val pz = pickup.position.y
        // The two accent rings turn in opposite directions.
        addGroundDisc(faces, vp, size.width, size.height, px, pz, 43f, 30f, 1.5f, accent.copy(alpha = 0.13f), 12, spin * 0.55f)
        addGroundDisc(faces, vp, size.width, size.height, px, pz, 29f, 21f, 2f, accent.copy(alpha = 0.25f), 12, -spin * 0.55f)
        val by = 10f + bob
        // The pedestal is a 38-unit orange block with a 26-unit accent cap, all rotating with spin
        // × 0.55 and riding on the bob height.
        addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, -19f, 19f, by, by + 35f, -19f, 19f, Color(0xFFFF7538), Color(0xFFFFB347))
        addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, -13f, 13f, by + 35f, by + 42f, -13f, 13f, accent, lighten(accent, 0.45f))
        // corner posts
        for (lx in listOf(-17f, 17f)) {
            for (lz in listOf(-17f, 17f)) {
                addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, lx - 3f, lx + 3f, by - 1f, by + 7f, lz - 3f, lz + 3f, accent, Color.White)
            }
        }
        // Some kinds get a small topper above the cap. The listed remaining kinds get none, and
        // together the branches cover every kind.
        when (pickup.kind) {
            PickupKind.DeckGun -> {
                for (bz in listOf(-9f, 0f, 9f))
                    addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, -13f, 13f, by + 42f, by + 48f, bz - 2f, bz + 2f, Color(0xFF273B72), Color.White)
            }
            PickupKind.Surge -> {
                for (bz in listOf(-8f, 0f, 8f))
                    addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, -6f, 16f, by + 42f, by + 48f, bz - 2f, bz + 2f, Color(0xFF4A5560), Color(0xFFC9D0D8))
            }
            PickupKind.Broadside -> {
                addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, -8f, 6f, by + 42f, by + 47f, -5f, 5f, Color(0xFF173C72), Color(0xFF2F72CC))
                addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, 4f, 12f, by + 46f, by + 53f, -4f, 4f, Color(0xFF173C72), Color(0xFF6FA8E8))
            }
            PickupKind.DepthCharge -> {
                addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, -8f, 6f, by + 42f, by + 47f, -5f, 5f, Color(0xFF173C72), Color(0xFF2F72CC))
                addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, 4f, 12f, by + 46f, by + 53f, -4f, 4f, Color(0xFF173C72), Color(0xFF6FA8E8))
            }
            PickupKind.Maelstrom, PickupKind.Torpedo -> {
                addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, -13f, 10f, by + 42f, by + 48f, -4f, 4f, Color(0xFF173C72), Color(0xFF2F72CC))
                addOrientedBox(faces, vp, size.width, size.height, px, pz, spin * 0.55f, 7f, 15f, by + 42f, by + 48f, -3f, 3f, Color.White, Color.White)
            }
            PickupKind.NetGun, PickupKind.Ironclad, PickupKind.Cutlass, PickupKind.SeaMine, PickupKind.DecoyBuoy -> Unit
        }
    }

    // The local player is looked up once and used for mine ownership colours and for filtering
    // events.
    val localPlayer = snapshot.karts.firstOrNull { it.isPlayer }

    // mines
    for (mine in snapshot.mines) {
        val mp = mine.position; val mx = mp.x; val mz = mp.y
        val spin = mine.id * 0.83f
        // A mine counts as live once its arm timer reaches zero, which switches the lamp from
        // amber to a pulsing red.
        val live = mine.armTimer <= 0f
        // Priming oscillates between 0 and 1 at 9 rad/s of age, offset by mine id.
        val priming = (sin(mine.ageSec * 9f + mine.id * 1.7f) * 0.5f + 0.5f).coerceIn(0f, 1f)
        // Mines owned by the local player are always cyan, whatever their team.
        val owner = if (localPlayer != null && mine.ownerId == localPlayer.id) Color(0xFF39D9FF) else teamColor(mine.team, snapshot.playerBoatId)
        val lamp = if (live) lighten(Color(0xFFFF3D50), priming * 0.16f) else Color(0xFFFFB52E)
        // The fuse ring pulses between radius 39 and 47 while live and stays at 36 while arming.
        val fuse = if (live) 39f + priming * 8f else 36f
        val fuseAlpha = if (live) 0.15f + priming * 0.17f else 0.20f
        addGroundDisc(faces, vp, size.width, size.height, mx, mz, fuse, fuse * 0.76f, 1.2f, lamp.copy(alpha = fuseAlpha), 16, spin)
        addGroundDisc(faces, vp, size.width, size.height, mx, mz, 34f, 25f, 1.5f, Color(0xB8000A12), 16, spin)
        addWorldPrism(faces, vp, size.width, size.height, mx, mz, 30f, 2f, 12f, Color(0xFF151D29), Color(0xFFFFD23F), 12)
        addWorldPrism(faces, vp, size.width, size.height, mx, mz, 21f, 12f, 19f, darken(owner, 0.30f), owner, 12)
        // Four arm boxes form a cross, two along each local axis, 24 units out from the centre.
        for (side in listOf(-1f, 1f)) {
            addOrientedBox(faces, vp, size.width, size.height, mx, mz, spin, side * 24f - 6f, side * 24f + 6f, 7f, 14f, -6f, 6f, Color(0xFFD68C18), Color(0xFFFFD95A))
            addOrientedBox(faces, vp, size.width, size.height, mx, mz, spin, -6f, 6f, 7f, 14f, side * 24f - 6f, side * 24f + 6f, Color(0xFFD68C18), Color(0xFFFFD95A))
        }
        addWorldPrism(faces, vp, size.width, size.height, mx, mz, 7.5f, 19f, 31f, darken(lamp, 0.28f), lamp, 10)
    }

    // drift logs
    for (log in ArenaLayout.driftLogs) {
        // Log pose is sampled at the raw match time, so logs follow the simulation clock rather
        // than the extrapolated render time.
        val phaseTime = snapshot.matchTimeSec
        val logPos = log.positionAt(phaseTime)
        val logYaw = log.headingAt(phaseTime)
        val halfLen = log.length * 0.5f; val hw = log.radius
        addOrientedBox(faces, vp, size.width, size.height, logPos.x, logPos.y, logYaw, -halfLen, halfLen, 1f, 18f, -hw, hw, Color(0xFF6B3A1F), Color(0xFF3E2414))
        addOrientedBox(faces, vp, size.width, size.height, logPos.x, logPos.y, logYaw, -halfLen - 2f, -halfLen + 3f, 2f, 17f, -hw * 0.92f, hw * 0.92f, Color(0xFFC9783A), Color(0xFF7A3E1C))
        addOrientedBox(faces, vp, size.width, size.height, logPos.x, logPos.y, logYaw, halfLen - 3f, halfLen + 2f, 2f, 17f, -hw * 0.92f, hw * 0.92f, Color(0xFFC9783A), Color(0xFF7A3E1C))
    }

    // With a player present, events within 115 units or more than 40 units behind the player's
    // facing are dropped. An event 200 units straight behind has ahead = -200 and is removed; one
    // 100 units ahead is removed for being too close.
    val visibleEvents = if (localPlayer == null) snapshot.events else snapshot.events.filter { event ->
        val toEvent = event.position - localPlayer.position
        val ahead = toEvent.x * cos(localPlayer.angle) + toEvent.y * sin(localPlayer.angle)
        toEvent.length() > 115f && ahead > -40f
    }
    addFeedbackEvents(faces, visibleEvents, vp)
    // Only living rival karts become 3D geometry; the player's kart is drawn by the overlay.
    for (kart in snapshot.karts.filter { it.alive && !it.isPlayer }) {
        addKart(faces, vp, size.width, size.height, kart, snapshot.playerBoatId)
    }

    // projectiles
    for (proj in snapshot.projectiles) {
        val vx = proj.velocity.x; val vz = proj.velocity.y
        // Speed is floored at 1 before normalising, so a near-stationary projectile gets a short
        // direction vector instead of a division by zero.
        val speed = sqrt(vx * vx + vz * vz).coerceAtLeast(1f)
        val dx = vx / speed; val dz = vz / speed
        // The trail length comes from the per-tick displacement, not from the velocity.
        val delta = proj.position - proj.previousPosition
        val grenade = proj.sourceKind == PickupKind.DepthCharge
        val snowball = proj.sourceKind == PickupKind.NetGun
        val color = if (snowball) Color(0xFFE8F6FF) else if (grenade) Color(0xFF3DCF6A) else teamColor(proj.team, snapshot.playerBoatId)
        // Rockets stretch 3.2 × displacement clamped to 34..78, e.g. 10 units gives 32, clamped to
        // 34. Other shots use 1.8 × clamped to 16..42. Depth charges and NetGun shots get no
        // trail.
        val trail = if (grenade || snowball) 0f else if (proj.rocket) (delta.length() * 3.2f).coerceIn(34f, 78f) else (delta.length() * 1.8f).coerceIn(16f, 42f)
        val width = if (proj.rocket) 5f else 2.7f
        val coreWidth = if (proj.rocket) 2.4f else 1.35f
        val px = proj.position.x; val pz = proj.position.y; val nx = -dz; val nz = dx
        // Heights are written relative to an altitude of 26, so a projectile at altitude 26 has
        // its body base at y 16.
        val z = proj.altitude - 26f
        // Each trail is a wide translucent ribbon at height 21 plus a narrower, brighter core at
        // 23 that is 72 % as long.
        if (trail > 1f) {
            addQuad(faces, vp, size.width, size.height,
                Vec3(px + nx * width, 21f + z, pz + nz * width), Vec3(px - dx * trail + nx * 1.2f, 21f + z, pz - dz * trail + nz * 1.2f),
                Vec3(px - dx * trail - nx * 1.2f, 21f + z, pz - dz * trail - nz * 1.2f), Vec3(px - nx * width, 21f + z, pz - nz * width), color.copy(alpha = 0.26f))
            addQuad(faces, vp, size.width, size.height,
                Vec3(px + nx * coreWidth, 23f + z, pz + nz * coreWidth), Vec3(px - dx * trail * 0.72f + nx, 23f + z, pz - dz * trail * 0.72f + nz),
                Vec3(px - dx * trail * 0.72f - nx, 23f + z, pz - dz * trail * 0.72f - nz), Vec3(px - nx * coreWidth, 23f + z, pz - nz * coreWidth), lighten(color, 0.62f))
        }
        val radius = if (grenade) 7f else if (snowball) 9.5f else if (proj.rocket) 7.5f else 4.2f
        val topY = if (grenade) 24f else if (snowball) 30f else if (proj.rocket) 31f else 27f
        addWorldPrism(faces, vp, size.width, size.height, px, pz, radius, 16f + z, topY + z, darken(color, 0.12f), Color.White, 8)
        if (grenade) addWorldPrism(faces, vp, size.width, size.height, px, pz, 4f, topY + z, topY + 8f + z, Color(0xFF2A3A44), Color(0xFFFFD24A), 6)
    }
    // Grenade predictors are added last, so they win the final tie-break against other faces in
    // the same band and layer.
    addGrenadePredictors(faces, snapshot, vp, size.width, size.height)
}

/**
 * Draws the player's kart as a flat screen-space illustration anchored at the bottom centre, in
 * kart units where negative y moves up the screen. Shapes are painted back to front in call order.
 */
private fun DrawScope.drawPlayerKartOverlay(player: Kart, playerBoatId: String) {
    // Scale follows the shorter canvas side, clamped and then raised by 10 %, e.g. a 1080 px side
    // gives about 1.317 × 1.1 ≈ 1.45.
    val scale = (size.minDimension / 820f).coerceIn(0.72f, 1.35f) * 1.1f
    val cx = size.width * 0.5f
    // The anchor sits at 89.2 % of the canvas height, so the drawing rises upward from near the
    // bottom edge.
    val base = size.height * 0.892f
    // The team colour is swapped for white during a hit flash, matching the rival-kart rule.
    val team = if (player.hitFlashTimer > 0f) Color.White else teamColor(player.team, playerBoatId)
    val darken = team.darken(0.30f)
    val speed = player.speedRatio.coerceIn(0f, 1f)
    // Boost follows the same rule as in addKart: a drift boost counts fully while at least 0.75 s
    // remain.
    val intenseBoost = maxOf(player.boostAmount, (player.driftBoostTimer / 0.75f).coerceIn(0f, 1f))

    // kart-local coordinates, scaled around the bottom centre of the screen
    fun point(x: Float, y: Float): Offset {
        return Offset(cx + x * scale, base + y * scale)
    }
    fun box(x: Float, y: Float, width: Float, height: Float): Rect {
        return Rect(offset = Offset(x * scale + cx, y * scale + base), size = Size(width * scale, height * scale))
    }

    if (player.invulnerabilityTimer > 0f) {
        // The shield ring fades over the last 0.18 s of invulnerability, like the 3D spawn bubble.
        val fade = if (player.invulnerabilityTimer < 0.18f) (player.invulnerabilityTimer / 0.18f).coerceIn(0f, 1f) else 1f
        val shield = box(-148f, -228f, 296f, 248f)
        drawOval(color = Color(0xFF8AF4FF).copy(alpha = 0.10f * fade), topLeft = shield.topLeft, size = shield.size)
        drawOval(color = Color(0xFFEFFFFF).copy(alpha = 0.78f * fade), topLeft = shield.topLeft, size = shield.size, style = Stroke(width = 4.5f * scale))
    }

// Wake ovals use the same 0.12..1 speed rescale as the 3D wake and grow wider and brighter with
// it.
if (speed > 0.12f) {
    val wake = ((speed - 0.12f) / 0.88f).coerceIn(0f, 1f)

    listOf(-1f, 1f).forEach { side ->
        drawOval(
            color = Color(0xFFEAFCFF).copy(alpha = 0.16f + wake * 0.24f),
            topLeft = point(side * 34f - 46f - wake * 26f, -46f),
            size = Size((92f + wake * 52f) * scale, (30f + wake * 12f) * scale)
        )
    }

    drawOval(
        color = Color(0xFFF6FEFF).copy(alpha = 0.20f + wake * 0.30f),
        topLeft = point(-52f, -52f),
        size = Size(104f * scale, (26f + wake * 10f) * scale)
    )
}

if (intenseBoost > 0.05f || speed > 0.42f) {
    // The flame appears above 0.42 speed or on boost, and its size is the larger of the two
    // amounts.
    val amount = maxOf(intenseBoost, (speed - 0.42f) / 0.58f).coerceIn(0f, 1f)
    val flame = Path().apply {
        moveTo(point(-20f, -50f).x, point(-20f, -50f).y)
        // The tip moves down the screen by up to 26 units as the amount rises, making the flame
        // longer.
        lineTo(point(0f, -12f + amount * 26f).x, point(0f, -12f + amount * 26f).y)
        lineTo(point(20f, -50f).x, point(20f, -50f).y)
        close()
    }
    drawPath(
        path = flame,
        color = if (intenseBoost > 0.10f) Color(0xFF22D8F1) else Color(0xFFDFF8FF).copy(alpha = 0.80f)
    )
    drawCircle(Color(0xFFF6FEFF), (5f + amount * 4f) * scale, point(0f, -40f))
}

// side pods
    listOf(-118f, 56f).forEach { x ->
        drawRoundRect(Color(0xFFCBD8E4), topLeft = point(x, -97f), size = Size(62f * scale, 42f * scale), cornerRadius = CornerRadius(16f * scale))
        drawRoundRect(Color(0xFFEDF4FA), topLeft = point(x + 5f, -93f), size = Size(52f * scale, 20f * scale), cornerRadius = CornerRadius(10f * scale))
        drawRoundRect(darken, topLeft = point(x + 9f, -100f), size = Size(44f * scale, 9f * scale), cornerRadius = CornerRadius(4f * scale))
        drawOval(Color(0xFFF2FDFF).copy(alpha = 0.55f + speed * 0.30f), topLeft = point(x - 7f, -64f), size = Size(76f * scale, 20f * scale))
    }

    // hull
    drawRoundRect(Color(0xFF17222E), topLeft = point(-78f, -104f), size = Size(156f * scale, 52f * scale), cornerRadius = CornerRadius(14f * scale))
    drawPath(
        Path().apply {
            moveTo(point(-82f, -105f).x, point(-82f, -105f).y); quadraticBezierTo(point(-72f, -131f).x, point(-72f, -131f).y, point(-43f, -137f).x, point(-43f, -137f).y); lineTo(point(43f, -137f).x, point(43f, -137f).y); quadraticBezierTo(point(72f, -131f).x, point(72f, -131f).y, point(82f, -105f).x, point(82f, -105f).y); lineTo(point(78f, -96f).x, point(78f, -96f).y); lineTo(point(-78f, -96f).x, point(-78f, -96f).y); close()
        },
        brush = Brush.verticalGradient(listOf(team.lighten(0.30f), team, darken), startY = base - 142f * scale, endY = base - 96f * scale)
    )
    val trimTeam = team.lighten(0.48f)
    drawRoundRect(trimTeam, topLeft = point(-66f, -126f), size = Size(132f * scale, 12f * scale), cornerRadius = CornerRadius(8f * scale))
    listOf(-84f, 72f).forEach { x -> drawRoundRect(Color(0xFF11161D), topLeft = point(x, -118f), size = Size(12f * scale, 24f * scale), cornerRadius = CornerRadius(5f * scale)) }
    drawRoundRect(Color(0xFF183149), topLeft = point(-44f, -105f), size = Size(88f * scale, 32f * scale), cornerRadius = CornerRadius(11f * scale))
    drawRoundRect(Color(0xFF324C60), topLeft = point(-35f, -98f), size = Size(70f * scale, 18f * scale), cornerRadius = CornerRadius(7f * scale))
    repeat(4) { index -> drawCircle(Color(0xFF8EA2B0), 3.2f * scale, point(-24f + index * 16f, -89f)) }
    drawRoundRect(Color(0xFFD9A62F), topLeft = point(-24f, -74f), size = Size(48f * scale, 30f * scale), cornerRadius = CornerRadius(13f * scale))
    drawRoundRect(Color(0xFFFFD24A), topLeft = point(-19f, -70f), size = Size(38f * scale, 14f * scale), cornerRadius = CornerRadius(7f * scale))
    drawOval(Color(0xFF0D1A24), topLeft = point(-13f, -63f), size = Size(26f * scale, 16f * scale))

    // The cockpit block and the two shoulder circles are drawn before the head, so the head
    // overlaps them.
    drawRoundRect(Color(0xFF121E2C), topLeft = point(-47f, -160f), size = Size(94f * scale, 55f * scale), cornerRadius = CornerRadius(24f * scale))
    drawCircle(Color(0xFF172333), 22f * scale, point(-49f, -132f))
    drawCircle(Color(0xFF172333), 22f * scale, point(49f, -132f))
    drawCircle(team.lighten(0.18f), 35f * scale, point(0f, -174f))
    drawCircle(Color(0xFFF3F7FA), 28f * scale, point(0f, -171f))
    drawRoundRect(Color(0xFF102A44), topLeft = point(-28f, -186f), size = Size(56f * scale, 20f * scale), cornerRadius = CornerRadius(10f * scale))
    drawRoundRect(Color(0xFF53E6F2), topLeft = point(12f, -181f), size = Size(11f * scale, 9f * scale), cornerRadius = CornerRadius(5f * scale))
    drawRoundRect(team.lighten(0.42f), topLeft = point(-22f, -203f), size = Size(44f * scale, 8f * scale), cornerRadius = CornerRadius(5f * scale))

    // weapon
    drawRoundRect(Color(0xFF273442), topLeft = point(42f, -169f), size = Size(76f * scale, 17f * scale), cornerRadius = CornerRadius(8f * scale))
    drawRoundRect(Color(0xFF687B89), topLeft = point(48f, -165f), size = Size(68f * scale, 7f * scale), cornerRadius = CornerRadius(4f * scale))
    drawOval(Color(0xFF22CFF1), topLeft = point(108f, -169f), size = Size(17f * scale, 17f * scale))
    drawCircle(Color.White.copy(alpha = 0.80f), 3.5f * scale, point(116f, -162f))
}

private fun drawPlayerKartOverlayBox(
    scale: Float,
    centerX: Float,
    baseY: Float,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
): Rect {
    val topLeft = drawPlayerKartOverlayPoint(centerX, scale, baseY, x, y)
    return Rect(topLeft, Size(width * scale, height * scale))
}

/**
 * Multiplies outline and heights by the kart scale, then adds the kart's altitude to the heights,
 * so kart parts rise with the hull.
 */
private fun addKartPrism(
    out: MutableList<Face>,
    vp: Mat4,
    width: Float,
    height: Float,
    x: Float,
    z: Float,
    angle: Float,
    scale: Float,
    y: Float,
    points: List<LocalPoint>,
    bottom: Float,
    top: Float,
    side: Color,
    cap: Color = side.lighten(0.18f),
) {
    addLocalPrism(
        out,
        vp,
        width,
        height,
        x,
        z,
        angle,
        points.map { LocalPoint(it.x * scale, it.z * scale) },
        bottom * scale + y,
        top * scale + y,
        side,
        cap,
    )
}

/**
 * The box form of addKartPrism: local bounds are multiplied by scale and the altitude is added to
 * yMin and yMax.
 */
private fun addKartBox(
    out: MutableList<Face>,
    vp: Mat4,
    width: Float,
    height: Float,
    x: Float,
    z: Float,
    angle: Float,
    scale: Float,
    y: Float,
    xMin: Float,
    xMax: Float,
    yMin: Float,
    yMax: Float,
    zMin: Float,
    zMax: Float,
    side: Color,
    cap: Color = side.lighten(0.18f),
) {
    addOrientedBox(
        out,
        vp,
        width,
        height,
        x,
        z,
        angle,
        xMin * scale,
        xMax * scale,
        yMin * scale + y,
        yMax * scale + y,
        zMin * scale,
        zMax * scale,
        side,
        cap,
    )
}

/**
 * Applies the kart scale to a local offset before rotating and translating it, so ground effects
 * line up with the scaled hull.
 */
private fun kartPoint(
    x: Float,
    z: Float,
    angle: Float,
    scale: Float,
    localX: Float,
    localZ: Float,
): Vec3 = localPoint(x, z, angle, localX * scale, localZ * scale)

private fun spawnBubblePoint(
    pi: Float,
    latitudeCount: Int,
    longitudeCount: Int,
    x: Float,
    radius: Float,
    centerY: Float,
    verticalScale: Float,
    z: Float,
    latitude: Int,
    longitude: Int,
): Vec3 {
    val phi = pi * latitude / latitudeCount
    val theta = 2f * PI.toFloat() * longitude / longitudeCount
    return Vec3(
        x + radius * sin(phi) * cos(theta),
        centerY + verticalScale * cos(phi),
        z + radius * sin(phi) * sin(theta),
    )
}

// Signed distances of a clip-space vertex to the six frustum planes.
private val ClipVertex.leftDistance: Float
    get() = x + w

private val ClipVertex.rightDistance: Float
    get() = w - x

private val ClipVertex.topDistance: Float
    get() = y + w

private val ClipVertex.bottomDistance: Float
    get() = w - y

private val ClipVertex.nearDistance: Float
    get() = z + w

private val ClipVertex.farDistance: Float
    get() = w - z

/**
 * One screen polygon ready to fill. depthBand, layer and stableOrder are the three sort keys,
 * compared in that order.
 */
private data class Face(
    val points: List<Offset>,
    val depth: Float,
    val color: Color,
    val depthBand: Int,
    val layer: Int,
    val stableOrder: Int,
)

/**
 * A 2D point in an object's own frame, where x is forward and z is to the side, before rotation
 * and translation into the world.
 */
private data class LocalPoint(
    val x: Float,
    val z: Float,
)

/** A clip-space vertex, before the perspective divide. */
private data class ClipVertex(val x: Float, val y: Float, val z: Float, val w: Float) {
    /** The point [t] of the way to [to]. */
    fun lerp(to: ClipVertex, t: Float) =
        ClipVertex(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t, w + (to.w - w) * t)
}
