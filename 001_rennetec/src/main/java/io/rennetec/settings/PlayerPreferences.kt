package io.rennetec.settings

/**
 * NaN and infinities take the fallback, because coerceIn would pass NaN through unchanged.
 */
private fun sanitizeAxis(value: Float, fallback: Float, min: Float, max: Float): Float =
    if (value.isNaN() || value.isInfinite()) fallback else value.coerceIn(min, max)
