/*
 * Smooths the scene's desired camera over render time and adds a short, decaying shake from a
 * recent player impact or a nearby Maelstrom knockout. Each resolve call compares the frame's
 * render time and simulation tick with the previous call. It snaps to the desired pose on a
 * restart, a gap over 0.2 seconds or a new player respawn event, and otherwise eases the eye and
 * target exponentially. The eased pose, the last time and tick, and the last respawn id persist
 * between calls, so frames must arrive in order for the smoothing to hold.
 */
package io.rennetec.render.gpu

import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.GameFeedbackEvent
import io.rennetec.game.GameSnapshot
import io.rennetec.game.Kart
import io.rennetec.game.PickupKind
import io.rennetec.render.math.Vec3
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

public class ChaseCameraRig {

    /**
     * False until the first resolve, which seeds the eased pose from the desired camera so the
     * first frame does not ease in from zero.
     */
    private var initialised = false
    private var cameraEye = Vec3.ZERO
    private var cameraTarget = Vec3.ZERO
    private var lastCameraTime = 0f
    private var lastCameraTick = 0L
    /**
     * Highest respawn event id already acted on, so the same event seen in later snapshots does
     * not snap the camera again.
     */
    private var lastPlayerRespawnEventId: Int? = null

    public fun resolve(
        frame: GpuSceneFrame,
        snapshot: GameSnapshot,
    ): GpuCamera {
        val desired = frame.camera
        if (!initialised) {
            initialised = true
            cameraEye = desired.eye
            cameraTarget = desired.target
            lastCameraTime = frame.renderTimeSeconds
            lastCameraTick = frame.simulationTick
        }

        val rawDelta = frame.renderTimeSeconds - lastCameraTime
        // A tick that goes backwards, or a render time that drops by more than a millisecond,
        // counts as a restart.
        val restarted =
            frame.simulationTick < lastCameraTick || frame.renderTimeSeconds + 0.001f < lastCameraTime
        val player = snapshot.karts.firstOrNull(Kart::isPlayer)
        val playerRespawnEventId = snapshot.events
            .asSequence()
            .filter { it.kind == FeedbackEventKind.Respawn && it.kartId == player?.id }
            .maxByOrNull(GameFeedbackEvent::id)
            ?.id
        val playerRespawned =
            playerRespawnEventId != null &&
                (
                    lastPlayerRespawnEventId == null ||
                        playerRespawnEventId != lastPlayerRespawnEventId
                    )

        // Clamped to 50 ms so one slow frame eases no further than a 50 ms step would, and a
        // negative delta moves nothing.
        val delta = rawDelta.coerceIn(0f, 0.050f)
        // Snap instead of smoothing after a restart, a long frame gap or a player respawn.
        if (
            restarted ||
            rawDelta > 0.200f ||
            playerRespawned
        ) {
            cameraEye = desired.eye
            cameraTarget = desired.target
        } else {
            // Frame-rate independent easing: at a delta of 0.016, eyeAlpha is 1 - e^-0.144 ≈ 0.13
            // and targetAlpha is 1 - e^-0.192 ≈ 0.17, so the aim catches up faster than the eye.
            val eyeAlpha = (1f - exp(-9f * delta)).coerceIn(0f, 1f)
            val targetAlpha = (1f - exp(-12f * delta)).coerceIn(0f, 1f)
            cameraEye = lerp(cameraEye, desired.eye, eyeAlpha)
            cameraTarget = lerp(cameraTarget, desired.target, targetAlpha)
        }
        lastCameraTime = frame.renderTimeSeconds
        lastCameraTick = frame.simulationTick
        // The id is kept while events still show a respawn and is cleared only on restart, so a
        // respawn id seen again after a restart still snaps.
        if (playerRespawnEventId != null) {
            lastPlayerRespawnEventId = playerRespawnEventId
        } else if (restarted) {
            lastPlayerRespawnEventId = null
        }

        // A recent knockout of the player takes precedence over other recent player impacts.
        val impact = snapshot.events.lastOrNull { event ->
            event.kartId == player?.id &&
                event.ageSec <= SHAKE_DURATION &&
                event.kind == FeedbackEventKind.Knockout
        } ?: snapshot.events.lastOrNull { event ->
            event.kartId == player?.id &&
                event.ageSec <= SHAKE_DURATION &&
                (
                    event.kind == FeedbackEventKind.Knockout ||
                        event.kind == FeedbackEventKind.KartHit ||
                        event.kind == FeedbackEventKind.KartImpact ||
                        event.kind == FeedbackEventKind.MineExplosion ||
                        event.kind == FeedbackEventKind.KartLanded
                    )
        }
        // Checked only when the player has no impact of its own, so an own hit always wins over a
        // distant Maelstrom knockout of another kart.
        val nearbyNuke = if (impact != null || player == null) null else snapshot.events.lastOrNull { event ->
            event.kind == FeedbackEventKind.Knockout &&
                event.pickupKind == PickupKind.Maelstrom &&
                event.kartId != player.id &&
                event.ageSec <= SHAKE_DURATION &&
                event.position.distanceTo(player.position) < NEAR_NUKE_RADIUS
        }
        val nearbyNukeShakeStrength = if (nearbyNuke != null && player != null) {
            // Quadratic falloff: at 450 units closeness is 0.5, giving 14 × 0.25 = 3.5.
            val closeness = 1f - nearbyNuke.position.distanceTo(player.position) / NEAR_NUKE_RADIUS
            NEAR_NUKE_SHAKE * closeness * closeness
        } else {
            0f
        }

        val shakeOffset = (impact ?: nearbyNuke)?.let { event ->
            val base = if (event !== impact) {
                nearbyNukeShakeStrength
            } else {
                when (event.kind) {
                    FeedbackEventKind.KartHit ->
                        5.0f + (event.amount / 100f).coerceIn(0f, 1f) * 7.0f
                    FeedbackEventKind.KartImpact ->
                        8.0f + event.amount.coerceIn(0f, 1f) * 6.0f
                    FeedbackEventKind.MineExplosion -> 15.0f
                    FeedbackEventKind.Knockout -> when (event.pickupKind) {
                        PickupKind.Maelstrom -> 26.0f
                        PickupKind.Torpedo -> 21.0f
                        else -> 18.0f
                    }
                    FeedbackEventKind.KartLanded ->
                        8.0f + event.amount.coerceIn(0f, 1f) * 8.0f
                    else -> 0f
                }
            }
            val decay =
                (1f - event.ageSec / SHAKE_DURATION).coerceIn(0f, 1f)
            // Cubic decay: at half of SHAKE_DURATION (0.11 s) the amplitude is one eighth of base.
            val amplitude = base * decay * decay * decay
            // Adding the event id to the phase keeps separate events from shaking in step.
            val phase = frame.renderTimeSeconds * 78f + event.id * 2.17f
            val vertical = if (event.kind == FeedbackEventKind.KartLanded) 0.62f else 0.38f
            Vec3(
                x = cos(phase) * amplitude,
                y = sin(phase * 1.31f) * amplitude * vertical,
                z = sin(phase * 0.73f) * amplitude * 0.28f,
            )
        } ?: Vec3.ZERO

        // The target takes only 12% of the shake, so the view jitters without swinging its aim as
        // much.
        return desired.copy(
            eye = cameraEye + shakeOffset,
            target = cameraTarget + shakeOffset * 0.12f,
        )
    }

    private fun lerp(from: Vec3, to: Vec3, alpha: Float): Vec3 {
        val t = alpha.coerceIn(0f, 1f)
        return from + (to - from) * t
    }

    private companion object {
        const val SHAKE_DURATION = 0.22f
        const val NEAR_NUKE_RADIUS = 900f
        const val NEAR_NUKE_SHAKE = 14f
    }
}
