package io.rennetec.boats

/**
 * Per-boat model fitting: which model axis is the bow ([bow]), how deep the model sits in the
 * water ([sink]) and its footprint ([length], default [STANDARD_LENGTH]; [beam], default
 * [STANDARD_BEAM]).
 */
data class BoatFit(
    val bow: BowAxis,
    val sink: Float = DEFAULT_SINK,
    val length: Float = STANDARD_LENGTH,
    val beam: Float = STANDARD_BEAM,
) {
    companion object {
        /**
         * Used when a boat's fit gives no length or beam; every current boat relies on both
         * defaults.
         */
        const val STANDARD_LENGTH = 108f
        const val STANDARD_BEAM = 56f
        const val DEFAULT_SINK = 8f
    }
}
