package io.rennetec.render

import androidx.compose.ui.graphics.Color
import io.rennetec.game.Kart
import io.rennetec.render.math.Mat4
import io.rennetec.render.math.Vec3
import io.rennetec.ui.theme.teamColor
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

private fun addKart(
    faces: MutableList<Face>,
    vp: Mat4,
    w: Float,
    h: Float,
    kart: Kart,
    playerBoatId: String,
) {
    val x = kart.position.x
    // The 2D position's y is the ground-plane z in world space.
    val z = kart.position.y
    val angle = kart.angle
    val disabled = kart.foulTimer > 0f
    val bodyColor = when {
        // Foul state takes precedence over the hit flash when both timers are running.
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

    val forwardX = cos(angle)
    val forwardZ = sin(angle)
    val sideX = -forwardZ
    val sideZ = forwardX
    // Velocity projected onto the kart's side axis; its sign picks the fallback drift side.
    val lateralSpeed = kart.velocity.x * sideX + kart.velocity.y * sideZ

    // Drift direction, falling back to the side the kart is currently sliding toward.
    val signedDrift = (if (abs(kart.driftDirection) > .01f) kart.driftDirection else if (lateralSpeed >= 0f) 1f else -1f)
    // A charging drift shows at 78% strength before the drift amount itself catches up; clamped to
    // 0..1.
    val drift = max(kart.driftAmount, kart.driftCharge * .78f).coerceIn(0f, 1f)
    // The drift boost timer reaches full strength at 0.75 seconds; the larger of that and the
    // boost amount drives the blue effects.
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
        // Maps speed ratio 0.12..1 onto 0..1, e.g. 0.56 gives 0.5; the wake then stretches 80 to
        // 250 units plus up to 70 for boost.
        val strength = ((kart.speedRatio - .12f) / .88f).coerceIn(0f, 1f)
        val length = 80f + strength * 170f + blue * 70f
        listOf(-1f, 1f).forEach { side ->
            val near = addKartAt(x, z, angle, s, -52f, 30f * side)
            // The far end of each streak fans outward as strength rises, from 52 to 78 units off
            // centre.
            val far = addKartAt(x, z, angle, s, -52f - length, (52f + strength * 26f) * side)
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

        val swirl = addKartAt(x, z, angle, s, -62f, 0f)
        addGroundDisc(faces, vp, w, h, swirl.x, swirl.z, (34f + strength * 14f) * s, (24f + strength * 9f) * s, 2f, Color(0xFFF4FEFF).copy(alpha = .16f + strength * .28f), 10, angle)
    }

    // Drift skid ribbons and smoke puffs behind both rear corners.
    if (drift > .06f) {
        listOf(-38f, 38f).forEach { side ->
            val rearKart = addKartAt(x, z, angle, s, -24f, side)
            // Ribbons trail further back with more drift and bend toward the drift side by 22
            // units.
            val left = addKartAt(x, z, angle, s, -64f - drift * 30f, side + signedDrift * 22f)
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

            repeat(3) { puff ->
                val back = addKartAt(x, z, angle, s, -30f - puff * 21f, side + signedDrift * puff * 11f)
                // Puff alpha falls 0.42, 0.33, 0.24 before scaling by drift, so the oldest puff is
                // faintest.
                val alpha = (.42f - puff * .09f) * drift
                // Adding the puff index to the angle rotates each puff disc by one radian so they
                // don't line up.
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
        addKartPrism(
            faces, vp, w, h, x, z, angle, s, lift,
            chamferedRect(-49f, 49f, min(yaw, tail), max(yaw, tail), 14f),
            6f, 22f, Color(0xFFCBD8E4), Color(0xFFEDF4FA),
        )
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
    addKartPrism(faces, vp, w, h, x, z, angle, s, lift, chamferedRect(-62f, -50f, -8f, 8f, 4f), 7f, 17f, Color(0xFFD9A62F), Color(0xFFFFD24A))

    // Upper shell pieces.
    addKartBox(faces, vp, w, h, x, z, angle, s, lift, 10f, 30f, 30f, 34f, -14f, 14f, Color(0xFFD97423), Color(0xFFFF8F2E))
    addKartBox(faces, vp, w, h, x, z, angle, s, lift, 12f, 17f, 34f, 41f, -16f, 16f, Color(0xFF1A222C), Color(0xFF303B48))
    addKartPrism(faces, vp, w, h, x, z, angle, s, lift, chamferedRect(-10f, 11f, -17f, 17f, 6f), 29f, 36f, Color(0xFF1C2837), Color(0xFF3B4A5B))

    // Driver: torso, round head and two small dark eye pieces.
    addKartBox(faces, vp, w, h, x, z, angle, s, lift, -12f, 6f, 34f, 48f, -10f, 10f, driverColor.darken(.12f), driverColor)
    addKartPrism(faces, vp, w, h, x, z, angle, s, lift, regularPolygon(-1f, 0f, 15f, 10), 46f, 66f, driverColor, driverColor.lighten(.22f))
    addKartBox(faces, vp, w, h, x, z, angle, s, lift, 8f, 13f, 54f, 60f, -7f, -2f, Color(0xFF1A1A1A), Color(0xFF333333))
    addKartBox(faces, vp, w, h, x, z, angle, s, lift, 8f, 13f, 54f, 60f, 2f, 7f, Color(0xFF1A1A1A), Color(0xFF333333))

    // Exhaust plume grows with speed and changes colour while boosting.
    if (kart.speedRatio > .32f || blue > 0f) {
        // Flame ramps from 0 at speed ratio 0.32 to 1 at 1.0, e.g. 0.66 gives 0.5; boost wins when
        // it is larger.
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
        val count = 8
        repeat(count) { index ->
            val theta = angle + 2f * PI.toFloat() * index / count
            val inner = Vec3(x + cos(theta) * 38f * s, 24f * s, z + sin(theta) * 38f * s)
            // Odd-indexed shards tip 9 units higher than even ones, staggering the ring.
            val outer = Vec3(x + cos(theta) * 63f * s, (36f + (index % 2) * 9f) * s, z + sin(theta) * 63f * s)
            val lateralX = -sin(theta) * 3f
            val lateralZ = cos(theta) * 3f
            // Each shard is a thin triangle: base corners 3 units either side of the inner point
            // and tip at the outer point; the last corner repeats to close it.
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
    // Fewer than three points cannot enclose an area, so nothing is emitted rather than dividing
    // by an empty or degenerate outline.
    if (points.size < 3) return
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
        // Wraps the last corner back to the first so the outline closes.
        val next = (index + 1) % points.size
        // Each outline edge adds one top triangle (apex, this corner, next corner) by passing the
        // next corner twice to addQuad; alternating rows darken slightly so the fan seams stay
        // visible.
        addQuad(faces, vp, w, h, apex, upper[index], upper[next], upper[next], if (index % 2 == 0) top else top.darken(.025f))
        // Wall shade cycles through four tones by edge index, giving a cheap faceted look; an
        // outline with four sides gets four distinct shades.
        val wall = when (index % 4) {
            0 -> side.lighten(.08f)
            1 -> side
            2 -> side.darken(.18f)
            else -> side.darken(.08f)
        }
        // Wall corners run bottom-next, bottom-this, upper-this, upper-next, so each wall keeps
        // the same winding relative to the outline order used for the top.
        addQuad(faces, vp, w, h, bottom[next], bottom[index], upper[index], upper[next], wall)
    }
}
