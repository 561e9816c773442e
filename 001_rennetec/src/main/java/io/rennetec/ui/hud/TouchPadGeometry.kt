package io.rennetec.ui.hud

import io.rennetec.settings.TouchControlLayout
import io.rennetec.settings.TouchControlSlot
import io.rennetec.settings.TouchControlSpot
import io.rennetec.settings.TouchPadLayout
import io.rennetec.settings.TouchScheme

/**
 * Where each on-screen control sits for the active direction scheme, in the HUD's
 * design units. This single source drives both the drawing and the hit-testing.
 * Reposition or resize any control here and in [TouchControlGeometry], nothing else.
 */
object TouchPadGeometry {

    /** The baseline turn-button side (before [TouchControlLayout.stickScale]). */
    const val TURN_SIZE = 168f

    /** Baseline pedal width/height (before [TouchControlLayout.stickScale]). */
    const val PEDAL_WIDTH = 156f

    const val PEDAL_HEIGHT = 96f

    /** The gap between the inward edge of a turn button and the nearest pedal. */
    const val GAP = 72f

    /** The horizontal inset of the turn buttons from the screen edges. */
    const val BUTTONS_EDGE_X = 48f

    const val BUTTONS_BOTTOM = 162f

    const val HIT_SLOP = 0.14f

    /** The slots a scheme exposes. */
    fun slots(scheme: TouchScheme): List<TouchControlSlot> = when (scheme) {
        // No context buttons; steering is the joystick.
        TouchScheme.Stick -> emptyList()
        TouchScheme.Buttons -> listOf(
            TouchControlSlot.TurnLeft,
            TouchControlSlot.TurnRight,
            TouchControlSlot.BrakeLeft,
            TouchControlSlot.BrakeRight,
            TouchControlSlot.Fire,
        )
        // Steering is the tilt, so there is only one brake pedal and the fire button.
        TouchScheme.Tilt -> listOf(
            TouchControlSlot.BrakeLeft,
            TouchControlSlot.Fire,
        )
    }

    /** The gameplay meaning of each slot. Placement is presentation; this is behaviour. */
    fun target(slot: TouchControlSlot): TouchControlTarget = when (slot) {
        TouchControlSlot.TurnLeft -> TouchControlTarget.TurnLeft
        TouchControlSlot.TurnRight -> TouchControlTarget.TurnRight
        TouchControlSlot.BrakeLeft, TouchControlSlot.BrakeRight -> TouchControlTarget.Brake
        TouchControlSlot.Fire -> TouchControlTarget.Fire
    }

    /** The button arrangement for [scheme], or `null` for [TouchScheme.Stick]. */
    fun place(
        scheme: TouchScheme,
        layout: TouchControlLayout,
        designWidth: Float,
        pad: TouchPadLayout = TouchPadLayout(),
    ): TouchPadPlacement? {
        val l = layout.sanitized()
        return when (scheme) {
            TouchScheme.Stick -> null
            TouchScheme.Buttons -> buttons(l, pad.sanitized(), designWidth)
            TouchScheme.Tilt -> tilt(l, pad.sanitized(), designWidth)
        }
    }

    private fun buttons(
        layout: TouchControlLayout,
        pad: TouchPadLayout,
        w: Float,
    ): TouchPadPlacement {
        // Turn buttons and pedals are drawn larger than the joystick scale alone.
        val keys = layout.stickScale * 1.3499999f
        val turn = TURN_SIZE * keys
        val pedalWidth = PEDAL_WIDTH * keys
        val pedalHeight = PEDAL_HEIGHT * keys
        val fire = 162f * layout.fireScale
        val bottom = 648f
        val tuck = 24f
        // The pedal sits a GAP inward of its turn button, but is pulled toward the centre line so
        // each pedal stays at least 36 units short of the middle; the final floor keeps it from
        // overlapping its turn button. With stickScale 1, the turn side is about 226.8 and the
        // pedal width about 210.6, so the preferred inset is 48 + 226.8 + 72 = 346.8.
        val pedalInset = (BUTTONS_EDGE_X + turn + GAP)
            .coerceAtMost(w * 0.5f - 36f - pedalWidth)
            .coerceAtLeast(BUTTONS_EDGE_X + turn)
        // A joystick anchored on the right half puts fire above the left turn button, and
        // otherwise above the right one, so fire lands on the side opposite the stick.
        val right = layout.stickX > 0.5f

        val tl = control(pad, w, TouchControlSlot.TurnLeft, BUTTONS_EDGE_X, bottom - turn, turn, turn)
        val tr = control(pad, w, TouchControlSlot.TurnRight, w - BUTTONS_EDGE_X - turn, bottom - turn, turn, turn)
        val bl = control(pad, w, TouchControlSlot.BrakeLeft, pedalInset, bottom - pedalHeight, pedalWidth, pedalHeight)
        val br = control(pad, w, TouchControlSlot.BrakeRight, w - pedalInset - pedalWidth, bottom - pedalHeight, pedalWidth, pedalHeight)
        val action = if (right) tl else tr
        // Fire is centred over that turn button, 72 units above it, then clamped to a 24-unit side
        // margin and a top of at least 22.
        val fi = control(
            pad,
            w,
            TouchControlSlot.Fire,
            (action.centerX - fire * 0.5f)
                .coerceIn(tuck, w - tuck - fire),
            (action.top - 72f - fire).coerceAtLeast(22f),
            fire,
            fire,
        )

        return TouchPadPlacement(listOf(tl, tr, bl, br, fi))
    }

    private fun tilt(
        layout: TouchControlLayout,
        pad: TouchPadLayout,
        w: Float,
    ): TouchPadPlacement {
        // Share the joystick's anchor so the pedal and fire stack on the same side.
        val placement = TouchControlGeometry.place(layout, w)
        val pedalWidth = PEDAL_WIDTH * layout.stickScale * 1.5f
        val pedalHeight = PEDAL_HEIGHT * layout.stickScale * 1.5f
        val tuck = 24f

        // The pedal is centred on the joystick anchor, then clamped so it stays 24 units inside
        // both screen edges.
        val brakeLeft = (placement.stick.centerX - pedalWidth * 0.5f)
            .coerceIn(tuck, w - tuck - pedalWidth)
        val anchorTop = placement.stick.centerY - pedalHeight * 0.5f

        return TouchPadPlacement(
            listOf(
                control(pad, w, TouchControlSlot.BrakeLeft, brakeLeft, anchorTop, pedalWidth, pedalHeight),
                control(pad, w, TouchControlSlot.Fire, placement.fire.left, placement.fire.top, placement.fire.size, placement.fire.size),
            ),
        )
    }

    /** Resolve one slot, applying its saved spot over the geometry base. */
    private fun control(
        pad: TouchPadLayout,
        designWidth: Float,
        slot: TouchControlSlot,
        left: Float,
        top: Float,
        width: Float,
        height: Float,
    ): TouchPadControl {
        val target = target(slot)
        val spot = pad.get(slot)
            ?: return TouchPadControl(target, left, top, width, height)
        // A saved spot replaces the base position entirely: its x and y are fractions of the free
        // travel inside the 24/22 margins, measured after scaling.
        val w = width * spot.scale
        val h = height * spot.scale
        return TouchPadControl(
            target = target,
            left = 24f + travelX(w, designWidth) * spot.x,
            top = 22f + travelY(h) * spot.y,
            width = w,
            height = h,
        )
    }

    /**
     * Horizontal room left for a control's left edge after 24-unit margins on both sides; zero
     * when the control is wider than that.
     */
    fun travelX(width: Float, designWidth: Float): Float =
        (designWidth - 48f - width).coerceAtLeast(0f)

    /**
     * Vertical room for a control's top edge within a fixed 766-unit band starting 22 units down.
     */
    fun travelY(height: Float): Float =
        (766f - height).coerceAtLeast(0f)

    /** The saved fraction that places [control] at its current pixel position. */
    fun spotFor(control: TouchPadControl, scale: Float, designWidth: Float): TouchControlSpot {
        // This inverts the spot mapping in control(). The divisor is held at 1 or more so a
        // control that fills the travel does not divide by zero, and the result is clamped to
        // 0..1.
        val x = (control.left - 24f) /
            travelX(control.width, designWidth).coerceAtLeast(1f)
        val y = (control.top - 22f) /
            travelY(control.height).coerceAtLeast(1f)
        return TouchControlSpot(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f), scale)
    }
}
