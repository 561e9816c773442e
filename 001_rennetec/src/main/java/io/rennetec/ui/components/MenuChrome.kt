/*
 * Builds the main-menu look in Compose: a fixed palette, a scale factor that maps a 1440x810
 * design onto the real window, the painted sky backdrop, and a family of pressable arcade
 * controls. MenuStage measures its constraints, computes the scale and a compact flag, and
 * provides both through composition locals. Every mdp() and msp() call reads those locals, so they
 * only give design-relative sizes inside a MenuStage. The pressable controls share one pattern: a
 * lip layer and an equal-sized face layer offset vertically, plus a short press-scale animation
 * driven by a MutableInteractionSource. Glyphs, the hero boat and the wordmark are drawn from
 * fractions of their canvas, so they follow whatever size the caller gives them.
 */
package io.rennetec.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * MenuChrome — the main-menu visual language: palette, design-size scaling,
 * the sky stage and the arcade pills.
 */

val MenuYellow = Color(0xFFFFD541)      // play pill body
val MenuYellowLip = Color(0xFFE3B41A)   // play pill underside
val MenuSky = Color(0xFF4EC8FF)         // sky top
val MenuSkyHorizon = Color(0xFFC4F0FF)  // sky near horizon
val MenuLagoon = Color(0xFF14B4C8)      // water
val MenuNavy = Color(0xFF0B7EC4)        // sign/button blue
val MenuNavyLip = Color(0xFF086394)     // darker blue
val MenuInk = Color(0xFF06324A)         // outlines / dark glyphs

// ── Design-size dp scaling ──
// The menu is designed at 1440x810 dp (16:9).  MenuStage publishes a scale
// factor; leaf composables use mdp()/msp() to get design-relative units.
const val MenuDesignWidth: Float = 1440f
const val MenuDesignHeight: Float = 810f

/**
 * Outside a MenuStage these defaults apply: scale 1 makes mdp(n) equal n dp and msp(n) equal n sp,
 * and false disables the msp text floor. As static locals, a new value recomposes the whole
 * provided subtree, not only the readers.
 */
val LocalMenuScale = staticCompositionLocalOf { 1f }
val LocalCompactMenu = staticCompositionLocalOf { false }

/**
 * Compact means landscape and under 540 dp tall. 800x400 is compact; 400x800 is portrait and never
 * compact; a square window fails the strict width test.
 */
fun compactMenuLayout(widthDp: Float, heightDp: Float): Boolean {
    val landscape = widthDp > heightDp
    return landscape && heightDp < 540f
}

/**
 * Fits the whole design inside the window by taking the smaller axis ratio, then raises it to a
 * floor. For 1920x1080 both ratios are 1.333, so the scale is 1.333. For a compact 800x400 window
 * the ratios are 0.556 and 0.494, and 0.494 is lifted to the 0.75 floor, so the 810 dp design
 * height becomes 607.5 dp. Outside compact layouts the 0.01 floor only keeps the factor positive
 * for tiny or zero sizes.
 */
fun menuStageScale(widthDp: Float, heightDp: Float): Float {
    val contained = min(widthDp / MenuDesignWidth, heightDp / MenuDesignHeight)
    val floor = if (compactMenuLayout(widthDp, heightDp)) 0.75f else 0.01f
    return contained.coerceAtLeast(floor)
}

/** Scale a design-dp value by the current menu stage factor. */
@Composable fun mdp(n: Int): Dp = Dp(n * LocalMenuScale.current)
/**
 * Multiplies by the stage scale with no rounding or floor; at scale 0.75, mdp(58) gives 43.5 dp.
 */
@Composable fun mdp(n: Float): Dp = Dp(n * LocalMenuScale.current)

/** Scale a design-sp value by the current menu stage factor. */
@Composable fun msp(n: Int): TextUnit = msp(n.toFloat())
/**
 * Unlike mdp, this has a 12 sp minimum in compact layouts, but only for design sizes of 9 and up,
 * so letter spacing such as msp(1.2f) still shrinks freely. Compact at scale 0.75, msp(13) would
 * be 9.75 and is raised to 12 sp, while msp(34) stays at 25.5 sp.
 */
@Composable fun msp(n: Float): TextUnit {
    val scale = LocalMenuScale.current
    val value = n * scale
    // Compact layouts keep regular text at a readable minimum size.
    val floor = if (LocalCompactMenu.current && n >= 9f) 12f else 0f
    return value.coerceAtLeast(floor).sp
}

/**
 * Scale of a pressed arcade control: eases to [pressedScale] while pressed and back to 1 on
 * release.
 */
@Composable
fun rememberArcadePressedScale(pressed: Boolean, pressedScale: Float = 0.94f): Float =
    animateFloatAsState(if (pressed) pressedScale else 1f, tween(90), label = "arcadePress").value

/** Pop of the wordmark, 0..1 (0 = at rest); the menu may animate it when something is picked. */
var menuPopKick by mutableFloatStateOf(0f)

/**
 * Root container of the menu. The backdrop fills the whole window. Content is laid out inside the
 * safe-area padding with the scale and compact flag in scope, and the overlay is composed after it
 * so it draws on top. The scale is computed from maxWidth and maxHeight inside BoxWithConstraints,
 * so a size change such as rotation recomputes it and recomposes every reader.
 */
@Composable
fun MenuStage(
    overlay: @Composable BoxWithConstraintsScope.() -> Unit = {},
    content: @Composable BoxScope.() -> Unit,
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(MenuSky)
            // Swallow taps that land on the backdrop outside the content.
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            ),
        content = {
            val scale = menuStageScale(maxWidth.value, maxHeight.value)
            MenuBackdrop(Modifier.fillMaxSize())
            CompositionLocalProvider(
                LocalMenuScale provides scale,
                LocalCompactMenu provides compactMenuLayout(maxWidth.value, maxHeight.value),
            ) {
                // propagateMinConstraints = false lets each child measure at its own size instead
                // of being forced to fill the padded area.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .menuSafePadding(),
                    contentAlignment = Alignment.TopStart,
                    propagateMinConstraints = false,
                ) {
                    content()
                }
                // The overlay sits outside the safe-area padding so it can
                // cover the full screen.
                overlay()
            }
        },
    )
}

/** Safe-area edges in pixels and the side holding a display cutout, if any. */
internal data class SafeCutoutAndEdges(val cutout: CutoutSide?, val left: Int, val top: Int, val right: Int, val bottom: Int)

/**
 * Collects the pixel insets of the system bars and display cutout combined, plus the side reported
 * by symmetricCutoutSide(). Left and right are resolved against the current layout direction; top
 * and bottom do not need it.
 */
@Composable
internal fun rememberSafeCutoutAndEdges(): SafeCutoutAndEdges {
    /**
     * The union takes the larger inset on each side, so a cutout deeper than the status bar still
     * decides that edge.
     */
    val insets = WindowInsets.systemBars.union(WindowInsets.displayCutout)
    val density = LocalDensity.current
    val layout = LocalLayoutDirection.current
    return SafeCutoutAndEdges(
        symmetricCutoutSide(),
        insets.getLeft(density, layout), insets.getTop(density),
        insets.getRight(density, layout), insets.getBottom(density),
    )
}

// Pads content clear of the system bars and display cutouts.
@Composable
private fun Modifier.menuSafePadding(): Modifier {
    val d = LocalDensity.current
    val (cutout, l, t, r, b) = rememberSafeCutoutAndEdges()
    // A side with no inset gets no padding. With a cutout present, only the
    // cutout side keeps its full inset; the other sides get a small margin.
    fun Int.side(isCutoutSide: Boolean): Dp {
        // Sides with a zero or negative inset stay unpadded even when a cutout exists, so the 6 dp
        // margin only appears where the system already reserves space.
        if (this <= 0) return 0.dp
        // As called below, left and right always pass true and keep their full inset in dp, while
        // top and bottom shrink to 6 dp whenever a cutout is reported. With a cutout at density 3,
        // a 120 px left inset gives a 40 dp start and a 72 px top inset gives 6 dp.
        return if (cutout != null && !isCutoutSide) 6.dp else with(d) { toDp() }
    }
    return padding(
        PaddingValues(
            start = l.side(isCutoutSide = true),
            top = t.side(isCutoutSide = false),
            end = r.side(isCutoutSide = true),
            bottom = b.side(isCutoutSide = false),
        ),
    )
}

/**
 * Wraps the backdrop painter in a Canvas so it can be placed as a composable; MenuStage gives it
 * the full window, outside the safe padding.
 */
@Composable
fun MenuBackdrop(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        drawMenuBackdrop()
        }
}

/** Paints the menu sky: a flat fill with a radial glow near the top. */
fun DrawScope.drawMenuBackdrop() {
    val w = size.width
    val h = size.height
    drawRect(color = MenuSky)
    // The glow is centred at half width and 18% height with a radius of 70% of the width. It fades
    // from half-transparent white through the horizon tone to the sky colour, and beyond the
    // radius the last stop continues, so it blends into the flat fill.
    drawRect(
        brush =
            Brush.radialGradient(
                colors = listOf(Color.White.copy(alpha = 0.50f), MenuSkyHorizon, MenuSky),
                center = Offset(w * 0.5f, h * 0.18f),
                radius = w * 0.7f))
    // Faint bubble and anchor marks scattered over the sky, alternating by index.
    val deco = Color.White.copy(alpha = 0.22f)
    // Positions are fractions of the canvas, so the pattern stretches with the window. On a
    // 1000x600 canvas the first entry is a dot of radius 8 at (120, 108), and the second is an
    // anchor of size 18 at (220, 432).
    listOf(
            0.12f to 0.18f,
            0.22f to 0.72f,
            0.78f to 0.16f,
            0.88f to 0.58f,
            0.08f to 0.48f,
            0.93f to 0.32f,
            0.68f to 0.78f,
            0.32f to 0.12f)
        .forEachIndexed { index, (fx, fy) ->
            if (index % 2 == 0) {
                drawCircle(color = deco, radius = w * 0.008f, center = Offset(w * fx, h * fy))
            } else {
                drawAnchorMark(deco, Offset(w * fx, h * fy), w * 0.018f)
            }
        }
}

/** A tiny ship-anchor glyph (shaft + stock + flukes) for the backdrop decoration. */
private fun DrawScope.drawAnchorMark(color: Color, center: Offset, size: Float) {
    // Every part scales from size, the shaft's length above the centre; the stroke is 22% of it,
    // so size 18 draws 3.96 px lines.
    val stroke = size * 0.22f
    drawLine(
        color,
        Offset(center.x, center.y - size),
        Offset(center.x, center.y + size * 0.55f),
        strokeWidth = stroke)
    // Crossbar stock, 0.9 size wide, 0.15 size above the centre.
    drawLine(
        color,
        Offset(center.x - size * 0.45f, center.y - size * 0.15f),
        Offset(center.x + size * 0.45f, center.y - size * 0.15f),
        strokeWidth = stroke)
    // The arc's box starts at the stock's height and is 2 size wide and 1.5 size tall. Sweeping
    // 140 degrees clockwise from 20 degrees traces the lower part of that ellipse, forming curved
    // flukes around the shaft's lower end.
    drawArc(
        color,
        startAngle = 20f,
        sweepAngle = 140f,
        useCenter = false,
        topLeft = Offset(center.x - size, center.y - size * 0.15f),
        size = Size(size * 2f, size * 1.5f),
        style = Stroke(width = stroke))
}

/** The yellow arcade play pill with a subtitle. */
@Composable
fun MenuPlayPill(subtitle: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Every size is design-scaled: 108 dp tall at scale 1 and 81 dp at 0.75, with the yellow lip
    // showing 7 design dp below the face when released.
    MenuArcadePill(
        face = MenuYellow, lip = MenuYellowLip,
        shape = RoundedCornerShape(mdp(28)),
        lipOffset = mdp(7),
        onClick = onClick,
        modifier = modifier.height(mdp(108)),
        contentAlignment = Alignment.Center,
    ) {
        MenuPlayPillContent(subtitle)
    }
}

/**
 * Right-pointing white triangle: flat side at 18% of the width, tip at 96%, centred vertically, so
 * it sits slightly right of centre in the round badge.
 */
private fun DrawScope.menuPlayPillDraw() {
    val w = size.width
    val h = size.height
    val triW = w * 0.18f
    val triPath = Path().apply {
        moveTo(triW, h * 0.08f)
        lineTo(triW, h * 0.92f)
        lineTo(w * 0.96f, h * 0.5f)
        close()
    }
    drawPath(triPath, Color.White)
}

// Row content of the play pill: a round badge with the play icon, then the title and subtitle.
@Composable
private fun RowScope.MenuPlayPillContent(subtitle: String) {
    // A 48 design-dp navy disc with the 18 design-dp triangle canvas centred in it.
    Box(
        modifier = Modifier.size(mdp(48)).background(MenuNavy, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(mdp(18))) { menuPlayPillDraw() }
    }
    Spacer(Modifier.width(mdp(14)))
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = "PLAY",
            color = MenuInk,
            fontSize = msp(34),
            fontStyle = FontStyle.Italic,
            fontWeight = FontWeight.Black,
            letterSpacing = msp(1.2f),
        )
        // At 13 design sp the subtitle is floored to 12 sp in compact layouts; the 1.2 letter
        // spacing is not.
        Text(
            text = subtitle,
            color = MenuInk.copy(alpha = 0.78f),
            fontSize = msp(13),
            fontWeight = FontWeight.Bold,
            letterSpacing = msp(1.2f),
        )
    }
}

// Row content of the home chip: the glyph followed by a single-line title.
@Composable
private fun RowScope.MenuHomeChipContent(title: String, icon: MenuGlyph) {
    MenuGlyphIcon(icon, mdp(20), Color.White)
    Spacer(Modifier.width(mdp(8)))
    Text(
        text = title,
        color = Color.White,
        fontSize = msp(13),
        fontStyle = FontStyle.Italic,
        fontWeight = FontWeight.Black,
        letterSpacing = msp(0.35f),
        maxLines = 1,
    )
}

/** Wide navy chip with an icon and a title. */
@Composable
fun MenuHomeChip(title: String, icon: MenuGlyph, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Positional arguments map to face, lip, shape, lipOffset, onClick, modifier, contentAlignment
    // and contentPadding. heightIn before height keeps a 44 dp minimum: at scale 0.75 the 58
    // design dp would be 43.5 dp, and the earlier min constraint raises it to 44 dp.
    MenuArcadePill(
        MenuNavy,
        MenuNavyLip,
        RoundedCornerShape(mdp(28)),
        mdp(5),
        onClick,
        modifier.heightIn(min = 44.dp).height(mdp(58)),
        Alignment.Center,
        mdp(10)
    ) {
        MenuHomeChipContent(title, icon)
    }
}

/** Taller navy pill with an icon, a title and a subtitle. */
@Composable
fun MenuNavyPill(title: String, subtitle: String, icon: MenuGlyph, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Relies on the default CenterStart alignment and 18 design-dp padding, so the icon and text
    // start at the left edge.
    MenuArcadePill(
        MenuNavy,
        MenuNavyLip,
        RoundedCornerShape(mdp(14)),
        mdp(4),
        onClick,
        modifier.height(mdp(86))
    ) {
        menuNavyPillContent(icon, title, subtitle)
    }
}

// Content of the navy pill: a square icon well, then the title above the subtitle.
@Composable
private fun RowScope.menuNavyPillContent(
    icon: MenuGlyph,
    title: String,
    subtitle: String,
) {
    // A fixed 48 design-dp well keeps the text column at the same x whatever the glyph draws.
    Box(
        Modifier.size(mdp(48)),
        contentAlignment = Alignment.Center,
    ) {
        MenuGlyphIcon(icon, glyphSize = mdp(28), tint = Color.White)
    }
    Spacer(Modifier.width(mdp(14)))
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            title,
            color = Color.White,
            fontSize = msp(26),
            fontWeight = FontWeight.Black,
            letterSpacing = msp(0.4f),
        )
        Text(
            subtitle,
            color = Color.White.copy(alpha = 0.78f),
            fontSize = msp(13),
            fontWeight = FontWeight.Bold,
            letterSpacing = msp(1.0f),
        )
    }
}

/**
 * Zero content padding keeps the 26 design-dp gear centred in the 60 design-dp square.
 */
@Composable
fun MenuSettingsButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    MenuArcadePill(
        MenuNavy,
        MenuNavyLip,
        RoundedCornerShape(mdp(14)),
        mdp(3),
        onClick,
        modifier.size(mdp(60)),
        Alignment.Center,
        mdp(0)
    ) {
        MenuGlyphIcon(MenuGlyph.Gear, Modifier.size(mdp(26f)), Color.White)
    }
}

@Composable
fun MenuSheet(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // Padding comes after harborPanel in the chain, so the 18 design-dp inset applies inside what
    // that modifier does.
    Box(modifier.harborPanel().padding(mdp(18)), content = content)
}

@Composable
fun MenuCloseButton(onClick: () -> Unit) {
    val shape = RoundedCornerShape(mdp(12))
    // Compact layouts use a fixed 44 dp square instead of the scaled 40 design dp, which at scale
    // 0.75 would be only 30 dp; the glyph inside still scales.
    val size = if (LocalCompactMenu.current) 44.dp else mdp(40)
    // Takes no modifier, so its placement comes only from the parent layout.
    MenuArcadePill(
        MenuYellow,
        MenuYellowLip,
        shape,
        mdp(3),
        onClick,
        Modifier.size(size),
        Alignment.Center,
        mdp(0)
    ) {
        MenuGlyphIcon(MenuGlyph.Close, Modifier.size(mdp(15f)), Color.White.copy(alpha = 0.92f))
    }
}

/**
 * Compact pressable chip with a solid fill over a darker lip.
 * Yellow when selected, navy otherwise.
 */
@Composable
fun MenuChoiceChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Colours switch as a set: yellow face, yellow lip and ink text when selected, otherwise navy,
    // navy lip and white text.
    val bg        = if (selected) MenuYellow else MenuNavy
    val lip       = if (selected) MenuYellowLip else MenuNavyLip
    val textColor = if (selected) MenuInk else Color.White
    val shape     = RoundedCornerShape(mdp(12))
    val offset    = mdp(3); val h = mdp(40)
    // The same source feeds clickable and collectIsPressedAsState, so the press visuals follow
    // exactly the touches that trigger onClick; remember keeps it across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val pressScale = rememberArcadePressedScale(pressed)

  // Both layers use matchParentSize, which does not size the parent, so the chip's width comes
  // only from the caller's modifier or incoming constraints.
  Box(contentAlignment = Alignment.TopStart,
        modifier = modifier
            .scale(pressScale)
            .height(h)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
  ) {
        // Intense bottom gutter — makes it read as a 3D button
        Box(
            modifier = Modifier
                .matchParentSize()
                .offset(y = if (pressed) 1.dp else offset)
                .clip(shape)
                .background(lip)
        )
        // Pressed, the face drops by offset minus 1 design dp (2 dp at scale 1) while the lip
        // rises to 1 dp, so the face covers the lip and the chip reads as pushed in.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .matchParentSize()
                .offset(y = if (pressed) offset - mdp(1) else 0.dp)
                .clip(shape)
                .background(bg)
                .padding(horizontal = mdp(8))
        ) {
            // A 12 design-sp label sits above the compact floor threshold, so in compact layouts
            // it never shrinks below 12 sp.
            Text(label, color = textColor, fontSize = msp(12), fontWeight = FontWeight.Black, maxLines = 1)
        }
    }
}

// Arcade pill menu item. It draws a face and a lip layer, shifts them while
// pressed, and places the content in a row.
@Composable
fun MenuArcadePill(
    face: Color,
    lip: Color,
    shape: RoundedCornerShape,
    lipOffset: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.CenterStart,
    contentPadding: Dp = mdp(18),
    content: @Composable RowScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale = rememberArcadePressedScale(pressed)
    // With the play pill's 7 design dp at scale 1, the released lip shows 7 dp below the face;
    // pressed, the face moves down 6 dp and the lip only 1 dp, so the lip disappears under it.
    val faceOffset = if (pressed) lipOffset - mdp(1) else 0.dp
    val lipOffsetActual = if (pressed) 1.dp else lipOffset
    // Both layers use fillMaxSize, so the pill's size comes from the modifier. Offsets shift
    // drawing only, so the lip paints below the measured bounds without pushing neighbours.
    Box(
        modifier
            .scale(scale)
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick,
            ),
    ) {
        // Lip first, face second: later children draw on top, so swapping them would hide the
        // face.
        Box(
            Modifier
                .fillMaxSize()
                .offset(y = lipOffsetActual)
                .clip(shape)
                .background(lip),
        )
        // Padding after clip and background insets only the content, not the coloured face.
        Box(
            Modifier
                .fillMaxSize()
                .offset(y = faceOffset)
                .clip(shape)
                .background(face)
                .padding(horizontal = contentPadding),
            contentAlignment = contentAlignment,
        ) {
            // Content is always a vertically centred Row; contentAlignment places that Row inside
            // the face.
            Row(verticalAlignment = Alignment.CenterVertically) { content() }
        }
    }
}

/**
 * Two-line title with a looping bounce and a pop driven by menuPopKick.
 */
@Composable
fun MenuWordmark(modifier: Modifier = Modifier, animated: Boolean = true) {
    // Looping vertical bounce of the wordmark; stays at rest when not animated.
    val bounce = if (animated) {
        val infiniteTransition = rememberInfiniteTransition(label = "wordmark")
        // Runs 0 to 7 over 1050 ms, then back, forever, while composed with animated true.
        infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 7f,
            animationSpec = infiniteRepeatable(
                animation = tween(1050, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "wordmarkBounce",
        ).value
    } else 0f

    // Bounce is scaled and negated, so the mark lifts up to 7 design dp above its slot, 5.25 dp at
    // scale 0.75.
    Column(
        modifier = modifier
            .offset(y = -(bounce * LocalMenuScale.current).dp)
            // Scale lift applied around the wordmark's own center.
            .graphicsLayer {
                // Read inside graphicsLayer, so a change to menuPopKick only redraws the layer,
                // without recomposition or layout. sin(PI * kick) is 0 at kick 0, 1 at 0.5 and 0
                // again at 1, giving scale 1.12 at the midpoint; a kick of 1.5 would give 0.88.
                val pop = kotlin.math.sin((kotlin.math.PI * menuPopKick).toDouble()).toFloat()
                val s = 1f + 0.12f * pop  // ends at exactly 1f when pop == 0f
                scaleX = s
                scaleY = s
                // Slight counter-clockwise tilt of the wordmark.
                rotationZ = -2.2f
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Row 1: "BOAT" flanked by bolts.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            WordmarkBolt()
            // The 8 design-dp side padding leaves room between the bolts and the outline copies,
            // which reach about 7.8 design units past the text.
            ArcadeStackText(
                text = "BOAT",
                face = Color.White,
                lip = MenuNavyLip,
                outline = MenuInk,
                size = msp(70),
                letterSpacing = msp(0.6f),
                modifier = Modifier.padding(horizontal = mdp(8), vertical = 0.dp),
            )
            WordmarkBolt()
        }
        // Row 2: "BRAWL" in yellow with a highlight.
        ArcadeStackText(
            text = "BRAWL",
            face = MenuYellow,
            lip = MenuYellowLip,
            outline = MenuInk,
            size = msp(66),
            letterSpacing = msp(1.6f),
            highlight = 0.18f,
        )
    }
}

@Composable
private fun WordmarkBolt() {
    // A 52 by 18 design-dp bar. The lip drops 3 design dp and is drawn first, so only a strip
    // shows beneath the yellow top.
    Box(Modifier.size(mdp(52), mdp(18))) {
        // Navy lip shifted down under the yellow bar to give it a raised edge
        Box(
            Modifier.fillMaxSize().offset(y = mdp(3)).clip(RoundedCornerShape(mdp(5))).background(MenuNavyLip)
        )
        Box(
            Modifier.fillMaxSize().clip(RoundedCornerShape(mdp(5))).background(MenuYellow)
        )
    }
}

/**
 * Italic black text stacked in layers: a dropped lip, a ring of outline copies,
 * a faint white highlight and the face on top.
 */
@Composable
private fun ArcadeStackText(
    text: String,
    face: Color,
    lip: Color,
    outline: Color,
    size: TextUnit,
    letterSpacing: TextUnit,
    modifier: Modifier = Modifier,
    highlight: Float = 0.38f,
) {
    // The offsets below are plain scale-multiplied numbers, so they shrink like mdp and never get
    // msp's compact floor.
    val scale = LocalMenuScale.current
    // At scale 1 the outline reaches 5.8 dp and the lip drops 8.5 dp; at 0.75 these are 4.35 and
    // 6.375 dp.
    val stroke = 5.8f * scale
    val drop = 8.5f * scale
    // The eight neighbours at distance stroke, then three more at 1.35 times stroke to the left,
    // right and below, which thicken the outline on those sides.
    val outlineOffsets = arrayOf(
        -stroke to 0f, stroke to 0f, 0f to -stroke, 0f to stroke,
        -stroke to -stroke, -stroke to stroke, stroke to -stroke, stroke to stroke,
        -stroke * 1.35f to 0f, stroke * 1.35f to 0f, 0f to stroke * 1.35f,
    )
    // Layers draw in declaration order. Offsets do not change measurement, so the Box takes the
    // text's own size and the shifted copies spill past it.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The lip goes first so every later layer covers it, leaving only its lower edge visible
        // as depth.
        Text(
            text = text,
            modifier = Modifier.offset(y = drop.dp),
            color = lip,
            fontSize = size,
            fontStyle = FontStyle.Italic,
            fontWeight = FontWeight.Black,
            letterSpacing = letterSpacing,
        )
        outlineOffsets.forEach { (dx, dy) ->
            Text(
                text = text,
                modifier = Modifier.offset(x = dx.dp, y = dy.dp),
                color = outline,
                fontSize = size,
                fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.Black,
                letterSpacing = letterSpacing,
            )
        }
        // Shifted up and left by (1.4, 2.2) scaled units at alpha highlight (0.38 by default, 0.18
        // for BRAWL), leaving a faint bright fringe on the face's upper left.
        Text(
            text = text,
            modifier = Modifier.offset(x = (-1.4f * scale).dp, y = (-2.2f * scale).dp),
            color = Color.White.copy(alpha = highlight),
            fontSize = size,
            fontStyle = FontStyle.Italic,
            fontWeight = FontWeight.Black,
            letterSpacing = letterSpacing,
        )
        Text(
            text = text,
            color = face,
            fontSize = size,
            fontStyle = FontStyle.Italic,
            fontWeight = FontWeight.Black,
            letterSpacing = letterSpacing,
        )
    }
}

/** The menu hero: a toy boat (navy hull, white deck, cabin blocks) drawn to the canvas size. */
@Composable
fun MenuHero(modifier: Modifier = Modifier) {
    // Everything is a fraction of the canvas around an anchor at half width and 72% height. Every
    // shape lies above that anchor, and nothing is drawn below 62% of the height.
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val cx = w * 0.5f
        val cy = h * 0.72f

        val hull = Path().apply {
            moveTo(cx - w * 0.30f, cy - h * 0.10f)
            lineTo(cx + w * 0.28f, cy - h * 0.16f)
            lineTo(cx + w * 0.22f, cy - h * 0.28f)
            lineTo(cx - w * 0.08f, cy - h * 0.30f)
            lineTo(cx - w * 0.26f, cy - h * 0.20f)
            close()
        }
        drawPath(hull, MenuNavy)

        // The deck is drawn after the hull, so it paints over it.
        val deck = Path().apply {
            moveTo(cx - w * 0.20f, cy - h * 0.16f)
            lineTo(cx + w * 0.18f, cy - h * 0.20f)
            lineTo(cx + w * 0.12f, cy - h * 0.32f)
            lineTo(cx - w * 0.04f, cy - h * 0.34f)
            close()
        }
        drawPath(deck, Color.White)

        // Paint order matters: the yellow block comes first, then two fixed-colour blocks higher
        // and further right that overlap it and each other.
        drawRoundRect(
            color = MenuYellow,
            topLeft = Offset(cx - w * 0.02f, cy - h * 0.38f),
            size = Size(w * 0.10f, h * 0.10f),
            cornerRadius = CornerRadius(w * 0.02f, w * 0.02f),
        )
        drawRoundRect(
            color = Color(0xFF243040),
            topLeft = Offset(cx + w * 0.02f, cy - h * 0.48f),
            size = Size(w * 0.16f, h * 0.16f),
            cornerRadius = CornerRadius(w * 0.02f, w * 0.02f),
        )
        drawRoundRect(
            color = Color(0xFF1A222C),
            topLeft = Offset(cx + w * 0.14f, cy - h * 0.44f),
            size = Size(w * 0.16f, h * 0.05f),
            cornerRadius = CornerRadius(w * 0.02f, w * 0.02f),
        )
    }
}

/**
 * Turns a Dp into a square size modifier.
 */
@Composable
fun MenuGlyphIcon(glyph: MenuGlyph, glyphSize: Dp, tint: Color) =
    MenuGlyphIcon(glyph, Modifier.size(glyphSize), tint)

/**
 * Vector nav glyphs drawn on a canvas, one branch per [MenuGlyph] value,
 * scaled to the canvas size.
 */
@Composable
fun MenuGlyphIcon(glyph: MenuGlyph, modifier: Modifier, tint: Color) {
    // Coordinates are fractions of w and h, but most radii and stroke widths use w alone, so on a
    // non-square canvas shapes stretch while line weights follow the width.
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // Details such as the map creases, gear hub, pin hole and pad buttons are painted in
        // MenuNavy, not tint and not cut out, so they look like holes only on navy surfaces.
        when (glyph) {
            MenuGlyph.People -> {
                // Two toy minifig blobs: head-over-rounded-body.
                drawCircle(tint, radius = w * 0.16f, center = Offset(w * 0.38f, h * 0.30f))
                drawCircle(tint, radius = w * 0.13f, center = Offset(w * 0.70f, h * 0.28f))
                // Wedges from 200 to 340 degrees with useCenter form filled slices whose curved
                // edges make rounded shoulders under each head.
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
                val outer = w * 0.46f; val inner = w * 0.32f
                val gear = Path()
                // Alternate outer/inner radius points, starting at the top.
                for (i in 0 until teeth * 2) {
                    // Each step is PI/teeth (22.5 degrees), and minus PI/2 starts at the top; i
                    // runs 0 to 15, giving 16 points.
                    val ang = (PI * i / teeth - PI / 2).toFloat()
                    // Even points on the 46% outer radius and odd ones on the 32% inner radius, so
                    // the 8 teeth are pointed spikes.
                    val r = if (i % 2 == 0) outer else inner
                    val px = cx + cos(ang) * r
                    val py = cy + sin(ang) * r
                    if (i == 0) gear.moveTo(px, py) else gear.lineTo(px, py)
                }
                gear.close()
                drawPath(gear, tint)
                drawCircle(MenuNavy, radius = w * 0.14f, center = Offset(cx, cy))
            }
            MenuGlyph.Globe -> {
                drawCircle(tint, radius = w * 0.42f, center = Offset(w * 0.5f, h * 0.5f), style = Stroke(width = w * 0.08f))
                // Two 140-degree arcs, one on each side of centre, act as meridians next to the
                // ring and equator.
                drawArc(tint, -70f, 140f, useCenter = false, topLeft = Offset(w * 0.22f, h * 0.10f), size = Size(w * 0.36f, h * 0.80f), style = Stroke(width = w * 0.07f))
                drawArc(tint, 40f, 140f, useCenter = false, topLeft = Offset(w * 0.42f, h * 0.10f), size = Size(w * 0.36f, h * 0.80f), style = Stroke(width = w * 0.07f))
                drawLine(tint, Offset(w * 0.12f, h * 0.5f), Offset(w * 0.88f, h * 0.5f), strokeWidth = w * 0.07f)
            }
            MenuGlyph.Plus -> {
                // Two bars, 20% thick and 76% long, crossing at the centre.
                drawRoundRect(tint, topLeft = Offset(w * 0.40f, h * 0.12f), size = Size(w * 0.20f, h * 0.76f), cornerRadius = CornerRadius(w * 0.08f))
                drawRoundRect(tint, topLeft = Offset(w * 0.12f, h * 0.40f), size = Size(w * 0.76f, h * 0.20f), cornerRadius = CornerRadius(w * 0.08f))
            }
            MenuGlyph.Pin -> {
                // Teardrop: from the bottom point, two quadratic curves bulge toward 12% and 88%
                // of the width and meet at 14% of the height.
                val pin = Path().apply {
                    moveTo(w * 0.50f, h * 0.92f)
                    quadraticTo(w * 0.12f, h * 0.48f, w * 0.50f, h * 0.14f)
                    quadraticTo(w * 0.88f, h * 0.48f, w * 0.50f, h * 0.92f)
                    close()
                }
                drawPath(pin, tint)
                drawCircle(MenuNavy, radius = w * 0.13f, center = Offset(w * 0.50f, h * 0.38f))
            }
            MenuGlyph.Play -> {
                // A slightly narrower triangle than menuPlayPillDraw: flat side at 22% of the
                // width, tip at 92%.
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
                // The cabin spans 18% to 40% of the height, so its base overlaps the hull's top
                // edge, which lies at 34% to 38%.
                drawRoundRect(tint, topLeft = Offset(w * 0.42f, h * 0.18f), size = Size(w * 0.16f, h * 0.22f), cornerRadius = CornerRadius(w * 0.04f))
            }
            MenuGlyph.Pad -> {
                // Toy game pad: rounded body, D-pad cross on the left, two
                // nub buttons on the right.
                val body = Path().apply {
                    // Traced from the top left: a straight top, the right handle curving down, an
                    // inner notch at 64% height, then the left handle as a mirror image of the
                    // right (0.78 pairs with 0.22, 0.96 with 0.04).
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
                // Vertical bar of the D-pad, sharing the horizontal bar's centre at about (0.27 w,
                // 0.455 h).
                drawRect(MenuNavy, Offset(w * 0.235f, h * 0.365f), Size(w * 0.07f, h * 0.18f))
                drawCircle(MenuNavy, radius = w * 0.05f, center = Offset(w * 0.70f, h * 0.40f))
                drawCircle(MenuNavy, radius = w * 0.05f, center = Offset(w * 0.80f, h * 0.50f))
            }
            MenuGlyph.Close -> {
                // Two crossed round-capped bars.
                drawLine(tint, Offset(w * 0.18f, h * 0.18f), Offset(w * 0.82f, h * 0.82f), strokeWidth = w * 0.18f, cap = StrokeCap.Round)
                // Round caps add half the 18% stroke beyond each end of the bars.
                drawLine(tint, Offset(w * 0.82f, h * 0.18f), Offset(w * 0.18f, h * 0.82f), strokeWidth = w * 0.18f, cap = StrokeCap.Round)
            }
        }
    }
}

/**
 * DOCK TILE — a pressable face resting on a lip and a drop shadow,
 * with a round glyph well, an italic title and an optional subtitle.
 * Yellow tiles use the yellow palette with ink text; the others are
 * navy with white text.
 */
@Composable
fun MenuDockTile(
    title: String,
    subtitle: String? = null,
    icon: MenuGlyph,
    yellow: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val face = if (yellow) MenuYellow else MenuNavy
    // faceHi is the face moved 22% (yellow) or 16% (navy) toward white, for the top of the
    // gradient.
    val faceHi = lerp(face, Color.White, if (yellow) 0.22f else 0.16f)
    val lip = if (yellow) MenuYellowLip else MenuNavyLip
    val ink = if (yellow) MenuInk else Color.White
    val shape = RoundedCornerShape(mdp(20))
    val lipOffset = mdp(11)
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Presses shrink the tile further than the other controls: 0.88 instead of the 0.94 default.
    val pressScale = rememberArcadePressedScale(pressed, 0.88f)
    // While pressed the face sinks toward the lip and the lip rises.
    val faceShift = if (pressed) lipOffset - mdp(2) else 0.dp
    // At scale 1 a press sinks the face 9 dp and raises the lip to 2 dp, so the face covers it;
    // released, the lip shows 11 dp below.
    val lipShift = if (pressed) mdp(2) else lipOffset
    // Height is 148 design dp and width comes from the caller. Scale is applied after height, so a
    // press shrinks the drawing about its centre without changing layout.
    Box(
        modifier = modifier
            .height(mdp(148))
            .scale(pressScale)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
    ) {
        // The shadow stays 2 design dp below the lip, so it follows the lip during a press.
        Box(
            Modifier
                .fillMaxSize()
                .offset(y = lipShift + mdp(2))
                .clip(shape)
                .background(Color.Black.copy(alpha = 0.18f))
        )
        Box(
            Modifier
                .fillMaxSize()
                .offset(y = lipShift)
                .clip(shape)
                .background(lip)
        )
        Box(
            Modifier
                .fillMaxSize()
                .offset(y = faceShift)
                .clip(shape)
                .background(
                    Brush.verticalGradient(
                        listOf(faceHi, face, lip.copy(alpha = 0.55f))
                    )
                )
        ) {
            // Inside the face Box, the sheen moves with the face and is clipped to its shape.
            Canvas(Modifier.fillMaxSize()) {
                menuDockTileCanvas(yellow)
            }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = mdp(8), vertical = mdp(12)),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Yellow tiles get a solid navy 44 design-dp well, and navy tiles a translucent
                // white 46 design-dp one.
                Box(
                    modifier = Modifier
                        .size(if (yellow) mdp(44) else mdp(46))
                        .background(
                            if (yellow) MenuNavy else Color.White.copy(alpha = 0.18f),
                            CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    MenuGlyphIcon(icon, mdp(26), Color.White)
                }
                Spacer(Modifier.height(mdp(8)))
                Text(
                    title,
                    color = ink,
                    fontSize = msp(18),
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.Black,
                    letterSpacing = msp(0.5f)
                )
                // With a null subtitle nothing is added, and Arrangement.Center recentres the icon
                // and title vertically.
                if (subtitle != null) {
                    Text(
                        subtitle,
                        color = ink.copy(alpha = 0.78f),
                        fontSize = msp(10),
                        fontWeight = FontWeight.Bold,
                        letterSpacing = msp(1.1f)
                    )
                }
            }
        }
    }
}

/**
 * Paints over the face gradient: a translucent sheen across the top and a faint strip on the left
 * edge, both scaled to the tile.
 */
private fun DrawScope.menuDockTileCanvas(isYellow: Boolean) {
    val w = size.width
    val h = size.height
    // Top sheen, brighter on the yellow tile.
    val tile = (if (isYellow) Color.White.copy(alpha = 0.38f) else Color.White.copy(alpha = 0.22f))
    // The sheen spans 8% to 92% of the width and 6% to 24% of the height. Its corner radius uses
    // separate x and y fractions, so the corners stay elliptical on tall tiles.
    drawRoundRect(
        color = tile,
        topLeft = Offset(w * 0.08f, h * 0.06f),
        size = Size(w * 0.84f, h * 0.18f),
        cornerRadius = CornerRadius(w * 0.10f, h * 0.10f),
    )
    // Thin full-height strip along the left edge.
    val stripeAlpha = 0.14f
    drawRoundRect(
        color = Color.White.copy(alpha = stripeAlpha),
        topLeft = Offset.Zero,
        size = Size(w * 0.08f, h),
        cornerRadius = CornerRadius(w * 0.04f, w * 0.04f),
    )
}

/** Small rounded label; dark ink on light colours, white on dark ones. */
@Composable
fun Badge(text: String, color: Color = MenuYellow) {
    // Unscaled: padding, corner and text sizes are fixed dp and sp, so the badge ignores the stage
    // scale. Fills with luminance above 0.5 get MenuInk text and darker fills get white.
    Text(
        text,
        Modifier.background(color, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (color.luminance() > 0.5f) MenuInk else Color.White,
        fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp,
    )
}

/** The yellow arcade button of the harbor panels, with an italic label. */
@Composable
fun PrimaryArcadeButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Height, lip and corners are fixed dp rather than design-scaled, but the omitted
    // contentPadding still falls back to MenuArcadePill's default mdp(18), which does scale.
    MenuArcadePill(MenuYellow, MenuYellowLip, RoundedCornerShape(14.dp), 5.dp, onClick, modifier.height(56.dp), Alignment.Center) {
        Text(label, color = MenuInk, fontSize = 20.sp, fontStyle = FontStyle.Italic, fontWeight = FontWeight.Black, maxLines = 1)
    }
}
