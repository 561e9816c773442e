package io.rennetec.net

/**
 * Presentation settings for the authoritative stream: the interpolation delay in
 * snapshot [intervals] with a [minimumSeconds] floor, plus the adaptive
 * send-interval estimation options.
 */
data class PresentationConfig(
    val intervals: Double = 2.0,
    val minimumSeconds: Double = 0.080,
    /** Estimate the send interval from measured snapshot arrivals instead of the
     *  fixed snapshot rate. */
    val adaptive: Boolean = false,
    /** Build the adaptive estimate from measured arrival gaps; otherwise use the
     *  periodic-send estimator. */
    val measured: Boolean = false,
    val percentile: Double = 0.75,
    /** Keep measuring while positions display from the current frame. */
    val live: Boolean = false,
) {
    init {
        // Rejects values outside these ranges at construction, so an interpolation delay of more
        // than three snapshot intervals can never be configured.
        require(intervals in 1.0..3.0 && minimumSeconds in 0.0..0.150 && percentile in 0.50..1.0)
    }
}
