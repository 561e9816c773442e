package io.rennetec.settings

/**
 * The position and scale of ONE four-button slot — fractions of the
 * playfield, with a size [scale] as a multiplier on the slot's base size
 * (clamped to [TouchControlLayout.MIN_SCALE] through [TouchControlLayout.MAX_SCALE]).
 */
data class TouchControlSpot(
    /** Horizontal centre as a playfield fraction. */
    val x: Float,
    /** Vertical centre as a playfield fraction. */
    val y: Float,
    /** Multiplier on the slot's base size. */
    val scale: Float = 1f,
) {

    /** This spot with every component clamped into its drawable range. */
    fun sanitized(): TouchControlSpot = TouchControlSpot(
        x = x.clean(0f, 0f, 1f),
        y = y.clean(1f, 0f, 1f),
        scale = scale.clean(1f, TouchControlLayout.MIN_SCALE, TouchControlLayout.MAX_SCALE),
    )

    /**
     * Non-finite components fall back: x to 0, y to 1, scale to 1; coerceIn alone would pass NaN
     * through.
     */
    private fun Float.clean(fallback: Float, min: Float, max: Float) =
        if (!isFinite()) fallback else coerceIn(min, max)
}
