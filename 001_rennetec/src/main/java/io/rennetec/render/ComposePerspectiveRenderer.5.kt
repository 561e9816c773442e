package io.rennetec.render

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import io.rennetec.game.Kart
import io.rennetec.render.math.Mat4
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal fun DrawScope.drawSpeedFeedback(player: Kart?) {
    // Below half speed nothing shows; from 0.5 to 1.0 this ramps linearly to 1, e.g. speedRatio
    // 0.75 gives 0.5. A null player counts as zero.
    val speedStrength = ((player?.speedRatio ?: 0f) - 0.5f).coerceAtLeast(0f) / 0.5f
    val driftStrength = player?.driftAmount?.coerceIn(0f, 1f) ?: 0f

    if (speedStrength > 0f) {
        val color = Color.White.copy(alpha = 0.15f * speedStrength)
        repeat(8) { index ->
            val y = size.height * (0.31f + index * 0.078f)
            // Streaks lengthen further down the screen and scale with speed, so they shrink to
            // nothing at half speed.
            val length = size.width * (0.028f + index * 0.004f) * speedStrength
            drawLine(
                color = color,
                start = Offset(0f, y),
                end = Offset(length, y + 5f),
                strokeWidth = 1.5f + speedStrength * 2.5f,
            )
            // Mirrors the left streak from the right edge.
            drawLine(
                color = color,
                start = Offset(size.width, y),
                end = Offset(size.width - length, y + 5f),
                strokeWidth = 1.5f + speedStrength * 2.5f,
            )
        }
    }

    // Small drift amounts at or below 0.12 draw no tint.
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
    // The timer is scaled against 0.14, so flash stays at 1 until the timer drops below that, then
    // fades; e.g. 0.07 gives 0.5 and alpha 0.06.
    val flash = ((player?.hitFlashTimer ?: 0f) / 0.14f).coerceIn(0f, 1f)
    if (flash > 0f) {
        drawRect(
            color = Color(0xFFFFE8D1).copy(alpha = flash * 0.12f),
        )
    }
}

internal fun DrawScope.drawFaces(faces: List<Face>) {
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

internal fun projectWorldQuad(
    faces: MutableList<Face>,
    vp: Mat4,
    screenW: Float,
    screenH: Float,
    quad: WorldQuad,
) {
    addQuad(faces, vp, screenW, screenH, quad.a, quad.b, quad.c, quad.d, quad.color)
}
