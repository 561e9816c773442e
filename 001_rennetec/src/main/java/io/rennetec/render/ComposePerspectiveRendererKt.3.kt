package io.rennetec.render

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import io.rennetec.game.Kart
import io.rennetec.ui.theme.teamColor

private fun DrawScope.drawPlayerKartOverlay(player: Kart, playerBoatId: String) {
    // Scale is the screen's shorter side relative to 820 px, clamped to 0.72–1.35 and then
    // enlarged by 1.1, so the final factor stays within about 0.79–1.49; an 820 px short side
    // gives 1.1.
    val scale = (size.minDimension / 820f).coerceIn(0.72f, 1.35f) * 1.1f
    val cx = size.width * 0.5f
    // The kart's origin sits at 89.2% of the screen height, so negative y values draw upward from
    // near the bottom edge.
    val base = size.height * 0.892f
    // While the hit flash timer is positive the whole kart body is tinted white instead of the
    // team colour.
    val team = if (player.hitFlashTimer > 0f) Color.White else teamColor(player.team, playerBoatId)
    val darken = team.darken(0.30f)
    val speed = player.speedRatio.coerceIn(0f, 1f)
    // A drift boost counts as full strength for its first 0.75 s left; a timer of 0.375 gives 0.5,
    // and the larger of this and the boost amount wins.
    val intenseBoost = maxOf(player.boostAmount, (player.driftBoostTimer / 0.75f).coerceIn(0f, 1f))

    // kart-local coordinates, scaled around the bottom centre of the screen
    fun point(x: Float, y: Float): Offset {
        return Offset(cx + x * scale, base + y * scale)
    }
    fun box(x: Float, y: Float, width: Float, height: Float): Rect {
        return Rect(offset = Offset(x * scale + cx, y * scale + base), size = Size(width * scale, height * scale))
    }

    if (player.invulnerabilityTimer > 0f) {
        // The shield fades out linearly over its final 0.18 s; at 0.09 s left it draws at half
        // alpha, and before that at full alpha.
        val fade = if (player.invulnerabilityTimer < 0.18f) (player.invulnerabilityTimer / 0.18f).coerceIn(0f, 1f) else 1f
        val shield = box(-148f, -228f, 296f, 248f)
        drawOval(color = Color(0xFF8AF4FF).copy(alpha = 0.10f * fade), topLeft = shield.topLeft, size = shield.size)
        drawOval(color = Color(0xFFEFFFFF).copy(alpha = 0.78f * fade), topLeft = shield.topLeft, size = shield.size, style = Stroke(width = 4.5f * scale))
    }

if (speed > 0.12f) {
    // Maps speed 0.12–1 onto 0–1 so the wake starts at zero just as it appears; speed 0.56 gives
    // 0.5.
    val wake = ((speed - 0.12f) / 0.88f).coerceIn(0f, 1f)

    // One spray oval per side, mirrored through the side sign, widening and moving outward as the
    // wake grows.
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

// The flame shows for any noticeable boost or for speed above 0.42 without a boost.
if (intenseBoost > 0.05f || speed > 0.42f) {
    // Speed 0.42–1 maps to 0–1 (speed 0.71 gives 0.5), and a stronger boost overrides it, so the
    // flame never shrinks while boosting.
    val amount = maxOf(intenseBoost, (speed - 0.42f) / 0.58f).coerceIn(0f, 1f)
    val flame = Path().apply {
        moveTo(point(-20f, -50f).x, point(-20f, -50f).y)
        // The flame tip moves downward toward the screen by up to 26 units as the amount reaches
        // 1.
        lineTo(point(0f, -12f + amount * 26f).x, point(0f, -12f + amount * 26f).y)
        lineTo(point(20f, -50f).x, point(20f, -50f).y)
        close()
    }
    // Boost above 0.10 draws a solid cyan flame; speed alone draws a pale, translucent one.
    drawPath(
        path = flame,
        color = if (intenseBoost > 0.10f) Color(0xFF22D8F1) else Color(0xFFDFF8FF).copy(alpha = 0.80f)
    )
    drawCircle(Color(0xFFF6FEFF), (5f + amount * 4f) * scale, point(0f, -40f))
}

// side pods
    listOf(-118f, 56f).forEach { x ->
        drawRoundRect(Color(0xFFCBD8E4), topLeft = point(x, -97f), size = Size(62f * scale, 42f * scale), cornerRadius = CornerRadius(16f * scale))
        // Each pod is drawn from back to front, so the later layers cover the earlier ones.
        drawRoundRect(Color(0xFFEDF4FA), topLeft = point(x + 5f, -93f), size = Size(52f * scale, 20f * scale), cornerRadius = CornerRadius(10f * scale))
        drawRoundRect(darken, topLeft = point(x + 9f, -100f), size = Size(44f * scale, 9f * scale), cornerRadius = CornerRadius(4f * scale))
        drawOval(Color(0xFFF2FDFF).copy(alpha = 0.55f + speed * 0.30f), topLeft = point(x - 7f, -64f), size = Size(76f * scale, 20f * scale))
    }

    // hull
    drawRoundRect(Color(0xFF17222E), topLeft = point(-78f, -104f), size = Size(156f * scale, 52f * scale), cornerRadius = CornerRadius(14f * scale))
    drawPath(
        Path().apply {
            // The upper hull shape is mirrored across x = 0 and is drawn after the dark lower body
            // so it covers that body's top edge.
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

    // The cockpit and helmet are drawn after the hull so that they sit in front of it.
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
