package io.rennetec.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Detail marks are painted over the tinted shape in this fixed colour. If the tint equals it,
 * those details disappear.
 */
private val MenuNavy = Color(0xFF0B7EC4)

/** Solid accent glyphs: People, Map, Gear, Globe, +, pin, >, boat, pad. */
enum class MenuGlyph { People, Map, Gear, Globe, Plus, Pin, Play, Boat, Pad }

/**
 * Vector nav glyphs drawn on a canvas, one branch per [MenuGlyph] value,
 * scaled to the canvas size.
 */
@Composable
fun MenuGlyphIcon(glyph: MenuGlyph, modifier: Modifier, tint: Color) {
    // Every coordinate is a fraction of the canvas size, so a zero-size modifier draws nothing.
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        when (glyph) {
            MenuGlyph.People -> {
                // Two toy minifig blobs: head-over-rounded-body.
                drawCircle(tint, radius = w * 0.16f, center = Offset(w * 0.38f, h * 0.30f))
                drawCircle(tint, radius = w * 0.13f, center = Offset(w * 0.70f, h * 0.28f))
                // The wedge runs from 200° to 340°, the upper part of the oval measured clockwise
                // from 3 o'clock. With useCenter it fans down to the oval's centre, giving a
                // rounded shoulder under each head.
                drawArc(tint, 200f, 140f, useCenter = true, topLeft = Offset(w * 0.10f, h * 0.48f), size = Size(w * 0.56f, h * 0.62f))
                drawArc(tint, 200f, 140f, useCenter = true, topLeft = Offset(w * 0.46f, h * 0.50f), size = Size(w * 0.48f, h * 0.54f))
            }
            MenuGlyph.Map -> {
                val fold = Path().apply {
                    moveTo(w * 0.12f, h * 0.22f)
                    lineTo(w * 0.40f, h * 0.10f)
                    lineTo(w * 0.68f, h * 0.22f)
                    lineTo(w * 0.92f, h * 0.12f)
                    lineTo(w * 0.92f, h * 0.80f)
                    lineTo(w * 0.64f, h * 0.90f)
                    lineTo(w * 0.36f, h * 0.78f)
                    lineTo(w * 0.12f, h * 0.88f)
                    close()
                }
                drawPath(fold, tint)
                drawLine(MenuNavy, Offset(w * 0.40f, h * 0.12f), Offset(w * 0.40f, h * 0.78f), strokeWidth = w * 0.08f)
                drawLine(MenuNavy, Offset(w * 0.68f, h * 0.22f), Offset(w * 0.68f, h * 0.88f), strokeWidth = w * 0.08f)
            }
            MenuGlyph.Gear -> {
                val cx = w * 0.5f; val cy = h * 0.5f
                val teeth = 8
                // Radii and stroke widths scale by width only, so circles stay round. On a canvas
                // shorter than it is wide, the gear and globe reach past the top and bottom.
                val outer = w * 0.46f; val inner = w * 0.32f
                val gear = Path()
                // Alternate outer/inner radius points, starting at the top.
                for (i in 0 until teeth * 2) {
                    // Consecutive points are PI/teeth apart (22.5° for 8 teeth), and the -PI/2
                    // offset puts point 0 straight up because canvas y grows downward. Point 0 is
                    // at -90° on the outer radius and point 1 at -67.5° on the inner, so each
                    // tooth is a single spike.
                    val ang = (PI * i / teeth - PI / 2).toFloat()
                    val r = if (i % 2 == 0) outer else inner
                    val px = cx + cos(ang) * r
                    val py = cy + sin(ang) * r
                    if (i == 0) gear.moveTo(px, py) else gear.lineTo(px, py)
                }
                gear.close()
                drawPath(gear, tint)
                // The navy hub is drawn after the gear so it sits on top of it.
                drawCircle(MenuNavy, radius = w * 0.14f, center = Offset(cx, cy))
            }
            MenuGlyph.Globe -> {
                drawCircle(tint, radius = w * 0.42f, center = Offset(w * 0.5f, h * 0.5f), style = Stroke(width = w * 0.08f))
                drawArc(tint, -70f, 140f, useCenter = false, topLeft = Offset(w * 0.22f, h * 0.10f), size = Size(w * 0.36f, h * 0.80f), style = Stroke(width = w * 0.07f))
                drawArc(tint, 40f, 140f, useCenter = false, topLeft = Offset(w * 0.42f, h * 0.10f), size = Size(w * 0.36f, h * 0.80f), style = Stroke(width = w * 0.07f))
                drawLine(tint, Offset(w * 0.12f, h * 0.5f), Offset(w * 0.88f, h * 0.5f), strokeWidth = w * 0.07f)
            }
            MenuGlyph.Plus -> {
                drawRoundRect(tint, topLeft = Offset(w * 0.40f, h * 0.12f), size = Size(w * 0.20f, h * 0.76f), cornerRadius = CornerRadius(w * 0.08f))
                drawRoundRect(tint, topLeft = Offset(w * 0.12f, h * 0.40f), size = Size(w * 0.76f, h * 0.20f), cornerRadius = CornerRadius(w * 0.08f))
            }
            MenuGlyph.Pin -> {
                val pin = Path().apply {
                    moveTo(w * 0.50f, h * 0.92f)
                    quadraticTo(w * 0.12f, h * 0.48f, w * 0.50f, h * 0.14f)
                    quadraticTo(w * 0.88f, h * 0.48f, w * 0.50f, h * 0.92f)
                    close()
                }
                drawPath(pin, tint)
                // The navy dot is drawn after the pin body so it stays visible on top.
                drawCircle(MenuNavy, radius = w * 0.13f, center = Offset(w * 0.50f, h * 0.38f))
            }
            MenuGlyph.Play -> {
                val tri = Path().apply {
                    moveTo(w * 0.22f, h * 0.10f)
                    lineTo(w * 0.22f, h * 0.90f)
                    lineTo(w * 0.92f, h * 0.50f)
                    close()
                }
                drawPath(tri, tint)
            }
            MenuGlyph.Boat -> {
                // Toy boat: hull + small rounded cabin block on top.
                val hull = Path().apply {
                    moveTo(w * 0.08f, h * 0.58f)
                    lineTo(w * 0.22f, h * 0.38f)
                    lineTo(w * 0.78f, h * 0.34f)
                    lineTo(w * 0.94f, h * 0.52f)
                    lineTo(w * 0.72f, h * 0.70f)
                    lineTo(w * 0.28f, h * 0.72f)
                    close()
                }
                drawPath(hull, tint)
                drawRoundRect(tint, topLeft = Offset(w * 0.42f, h * 0.18f), size = Size(w * 0.16f, h * 0.22f), cornerRadius = CornerRadius(w * 0.04f))
            }
            MenuGlyph.Pad -> {
                // Toy game pad: rounded body, D-pad cross on the left, two
                // nub buttons on the right.
                val body = Path().apply {
                    moveTo(w * 0.24f, h * 0.26f)
                    lineTo(w * 0.76f, h * 0.26f)
                    quadraticTo(w * 0.98f, h * 0.30f, w * 0.96f, h * 0.70f)
                    quadraticTo(w * 0.92f, h * 0.84f, w * 0.78f, h * 0.76f)
                    lineTo(w * 0.66f, h * 0.64f)
                    lineTo(w * 0.34f, h * 0.64f)
                    lineTo(w * 0.22f, h * 0.76f)
                    quadraticTo(w * 0.08f, h * 0.84f, w * 0.04f, h * 0.70f)
                    quadraticTo(w * 0.02f, h * 0.30f, w * 0.24f, h * 0.26f)
                    close()
                }
                drawPath(body, tint)
                drawRect(MenuNavy, Offset(w * 0.18f, h * 0.42f), Size(w * 0.18f, h * 0.07f)) // d-pad bar
                // This bar and the one above share the centre (0.27w, 0.455h): 0.235 + 0.07/2 =
                // 0.18 + 0.18/2 = 0.27, and 0.365 + 0.18/2 = 0.42 + 0.07/2 = 0.455. Moving one bar
                // without the other breaks the cross.
                drawRect(MenuNavy, Offset(w * 0.235f, h * 0.365f), Size(w * 0.07f, h * 0.18f))
                drawCircle(MenuNavy, radius = w * 0.05f, center = Offset(w * 0.70f, h * 0.40f))
                drawCircle(MenuNavy, radius = w * 0.05f, center = Offset(w * 0.80f, h * 0.50f))
            }
        }
    }
}
