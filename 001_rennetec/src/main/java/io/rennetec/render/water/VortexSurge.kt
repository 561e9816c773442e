package io.rennetec.render.water

/**
 * Per-frame whirlpool state for the water shader: the strongest [suction] on the player at
 * ([centreX], [centreZ]), and the pulse of the last boat swallowed at ([deathX], [deathZ]), fading
 * with [deathEnvelope] 1..0.
 */
data class VortexSurge(
    val centreX: Float,
    val centreZ: Float,
    val suction: Float,
    val deathX: Float,
    val deathZ: Float,
    val deathEnvelope: Float,
)
