package io.rennetec.render

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import io.rennetec.game.ArenaLayout
import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.GameEngine
import io.rennetec.game.GameSnapshot
import io.rennetec.game.InputController
import io.rennetec.render.math.Vec3
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

/**
 * Compose renderer that projects the arena and its dynamic objects onto a canvas.
 */
object ComposePerspectiveRenderer : SceneRenderer {
    @Composable
    override fun Scene(
        snapshot: GameSnapshot,
        modifier: Modifier,
        input: InputController?,
        onPause: (() -> Unit)?,
        nativeSurfaceVisible: Boolean,
        frameSource: ((Float) -> GameSnapshot?)?,
        splitViewers: List<Int>,
    ) {
        val staticMap = remember(ArenaLayout.revision) {
            StaticArenaMesh(GameEngine.buildArenaObstacles())
        }
        val renderAlpha = snapshot.interpolationAlpha.coerceIn(0f, 1f)
        // Extrapolates by a fraction of one 1/60 s tick: alpha 0.5 moves objects forward by
        // velocity times about 0.0083 s.
        val renderDt = renderAlpha / 60f
        val renderKarts = snapshot.karts.map { kart ->
            kart.copy(position = kart.position + kart.velocity.scaled(renderDt))
        }
        val renderProjectiles = snapshot.projectiles.map { projectile ->
            projectile.copy(
                position = projectile.position + projectile.velocity.scaled(renderDt),
                altitude = projectile.altitude + (projectile.verticalVelocity * renderDt),
            )
        }
        val renderSnapshot = snapshot.copy(karts = renderKarts, projectiles = renderProjectiles)
        val playerKart = renderSnapshot.karts.firstOrNull { it.isPlayer }
        val desiredCamera = playerKart?.let { Camera3D.desiredChase(it) } ?: Camera3D.arenaOverview()
        val timeSec = snapshot.matchTimeSec + renderDt
        // Created once for the life of this composition, so the smoothed camera state carries
        // across recompositions.
        val cameraRig = remember {
            CameraRig(
                current = desiredCamera,
                lastRenderTimeSec = timeSec,
                lastSimulationTick = snapshot.simulationTick,
            )
        }
        // The step is clamped to 0..0.05 s, so a long stall or a backwards clock never makes the
        // camera jump or move the wrong way.
        val dt = (timeSec - cameraRig.lastRenderTimeSec).coerceIn(0f, 0.05f)
        // Frame-rate independent easing: at dt = 1/60 s this gives about 0.15 of the gap closed
        // per frame; at the 0.05 s cap about 0.39.
        val smoothing = (1f - exp(-10f * dt)).coerceIn(0f, 1f)
        val respawnEvent = snapshot.events
            .asSequence()
            .filter { it.kind == FeedbackEventKind.Respawn && it.kartId == playerKart?.id }
            .maxByOrNull { it.id }
        val playerRespawnEventId = respawnEvent?.id
        // A tick lower than the last one seen means the match restarted, so the camera snaps to
        // the new view instead of easing in from the old one.
        val restarted = snapshot.simulationTick < cameraRig.lastSimulationTick
        val playerRespawned =
            playerRespawnEventId != null && playerRespawnEventId != cameraRig.lastPlayerRespawnEventId
        cameraRig.current = if (restarted || playerRespawned) {
            desiredCamera
        } else {
            Camera3D.lerp(cameraRig.current, desiredCamera, smoothing)
        }
        cameraRig.lastRenderTimeSec = timeSec
        cameraRig.lastSimulationTick = snapshot.simulationTick
        // The last respawn id is only cleared on restart, so a respawn event still present in
        // later snapshots does not snap the camera again.
        when {
            playerRespawnEventId != null -> cameraRig.lastPlayerRespawnEventId = playerRespawnEventId
            restarted -> cameraRig.lastPlayerRespawnEventId = null
        }
        val impact = playerKart?.impactAmount?.coerceIn(0f, 1f) ?: 0f
        // The three axes use different frequency multipliers so the shake does not repeat as a
        // simple loop; y uses abs so the eye only shakes upward.
        val shakePhase = timeSec * 60f * 1.618f
        val shake = Vec3(
            x = sin(shakePhase) * impact * 8f,
            y = abs(cos(shakePhase * 1.31f)) * impact * 4f,
            z = cos(shakePhase * 0.83f) * impact * 7f,
        )
        val camera = cameraRig.current.copy(
            eye = cameraRig.current.eye + shake,
            target = cameraRig.current.target + (shake * 0.24f),
        )

        Canvas(modifier = modifier.fillMaxSize()) {
            drawAtmosphere()
            val aspect = size.width / size.height
            // Clamped so a zero or tiny canvas height never gives an infinite or degenerate
            // projection.
            val viewProjection = camera.viewProjection(aspect.coerceAtLeast(0.1f))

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
            addDynamics(
                out = faces,
                snapshot = renderSnapshot,
                viewProjection = viewProjection,
            )

            // Far depth bands are drawn first; layer and then stableOrder break ties so equal
            // faces keep the same order from frame to frame.
            faces.sortWith(
                compareByDescending<Face> { face -> face.depthBand }
                    .thenBy { face -> face.layer }
                    .thenBy { face -> face.stableOrder },
            )
            drawFaces(faces)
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
