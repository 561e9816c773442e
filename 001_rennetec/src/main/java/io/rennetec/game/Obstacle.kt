package io.rennetec.game

/**
 * Data class, so obstacles with equal fields compare and hash equal.
 */
data class Obstacle(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    // Top of the obstacle in z; defaults to an effectively unbounded height.
    val elevation: Float = UNBOUNDED_ELEVATION,
) {
    companion object {
        // Sentinel elevation for obstacles with no reachable top.
        const val UNBOUNDED_ELEVATION: Float = 10_000f
    }
}
