package io.rennetec.render

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.GameFeedbackEvent
import io.rennetec.game.PickupKind
import io.rennetec.render.math.Mat4
import io.rennetec.render.math.Vec3
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

// Feedback-effect drawing: turns game feedback events into world-space shapes
// for the perspective renderer.
private fun DrawScope.addFeedbackEvents(faces: MutableList<Face>, events: List<GameFeedbackEvent>, vp: Mat4) {
    events.forEach { event ->
        val ttl = 0.58f
        // life fades from 1 to 0 over the effect's lifetime; progress runs the other way
        val life = (1f - event.ageSec / ttl).coerceIn(0f, 1f)
        // An expired event is skipped before any geometry is built, so old events cost only this
        // check.
        if (life <= 0f) return@forEach
        val progress = 1f - life
        val x = event.position.x
        // The event position is 2D, and its y becomes the world z; world y is height.
        val z = event.position.y
        // golden-angle offset so neighbouring events don't line up
        val seed = (event.id * 2.399963f)
        // The floor stops a zero-length direction from dividing by zero. The normalised components
        // then come out as zero instead of NaN.
        val directionLength = event.direction.length().coerceAtLeast(0.001f)
        val directionX = event.direction.x / directionLength
        val directionZ = event.direction.y / directionLength
        when (event.kind) {
            FeedbackEventKind.MuzzleFlash -> {
                val spread = 9f + progress * 12f
                addWorldPrism(
                    faces, vp, size.width, size.height, x, z, spread, 19f, 36f + life * 10f,
                    Color(0xFFFF762D).copy(alpha = life),
                    Color(0xFFFFF1A0).copy(alpha = life), 8
                )
                addDirectionalShards(faces, vp, size.width, size.height, event, 5, 20f, Color(0xFFFFD24B), life)
            }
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
                // The amount is clamped so a large hit lengthens the shards by at most 20 units,
                // reaching 46 at full strength.
                addDirectionalShards(faces, vp, size.width, size.height, event, 8, 26f + event.amount.coerceIn(0f, 1f) * 20f, tint.lighten(0.3f), life)
            }
            FeedbackEventKind.PickupCollected -> {
                val tint = when (event.pickupKind) {
                    PickupKind.Wrench -> Color(0xFF8EE7FF)
                    PickupKind.Shield -> Color(0xFFB07CFF)
                    PickupKind.SpinBlade -> Color(0xFFB8F0FF)
                    PickupKind.MineSack -> Color(0xFFFFE156)
                    PickupKind.Missile -> Color(0xFFD8DEE6)
                    PickupKind.BrawlEgg, PickupKind.Firework -> Color(0xFFFF6A4D)
                    PickupKind.HealthPack -> Color(0xFF7CFF4A)
                    PickupKind.Boost, PickupKind.SuperBoost, PickupKind.Jackpot -> Color(0xFFFFD13E)
                    // An event with no pickup kind still draws, in white.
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
                    // The debris starts at the centre and spreads out to a radius of 65 as the
                    // effect ages.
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
            // These kinds draw nothing, but they stay listed so the when covers every kind.
            FeedbackEventKind.MatchStart, FeedbackEventKind.Respawn -> Unit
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
    // With no usable direction, the event id picks a stable angle, so a shard fan does not flicker
    // between frames and events with different ids point different ways.
    val base = if (event.direction.length() > 0.01f) atan2(event.direction.y, event.direction.x) else event.id * 1.71f
    val progress = 1f - life
    repeat(count) { i ->
        val spread = (i - (count - 1) * 0.5f) * (1.7f / count.coerceAtLeast(1))
        // A fixed per-shard jitter of up to ±0.28 radians breaks the even spacing. Because it
        // depends only on the id and the index, it stays the same from frame to frame.
        val angle = base + spread + sin(event.id * 0.73f + i * 1.9f) * 0.28f
        val inner = 5f + progress * distance * 0.28f
        val outer = 14f + progress * distance
        val width = 1.5f + life * 2f
        // The perpendicular to the shard's direction, scaled by width, gives the base edge. The
        // shard thins as life drops, from 3.5 wide at birth to 1.5 at the end.
        val nx = -sin(angle) * width
        val nz = cos(angle) * width
        // Staggering the heights by index keeps neighbouring shards from sharing one plane.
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
