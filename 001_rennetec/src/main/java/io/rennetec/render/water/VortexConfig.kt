/*
 * Tunes the whirlpool geometry and its death pulse. surfaceOffsetAt gives the funnel's depth
 * profile, and maximumDepth bounds the depth so the funnel bottom stays above the sea beneath it.
 */
package io.rennetec.render.water

import io.rennetec.render.StaticArenaMesh

/**
 * The whirlpool funnel: [depth] below the lagoon at its centre; the lagoon is cut away within
 * [lagoonHoleScale] of a pool's radius and the funnel mesh reaches [meshRadiusScale] of it, as
 * [rings] rings (spaced by [ringBias], more near the centre) of [spokes] quads. A swallowed boat's
 * pulse lasts [deathDurationSeconds].
 */
data class VortexConfig(
    val depth: Float = 12f,
    val lagoonHoleScale: Float = 0.62f,
    val meshRadiusScale: Float = 0.74f,
    val spokes: Int = 32,
    val rings: Int = 10,
    val ringBias: Float = 1.6f,
    val deathDurationSeconds: Float = 1.2f,
) {
    /** Height of the funnel below the lagoon at [t] = radius / outer radius: -[depth] at 0, 0 at the rim. */
    fun surfaceOffsetAt(t: Float): Float {
        // t is clamped, so radii past the rim give 0 and a negative t gives the full depth.
        val rim = 1f - t.coerceIn(0f, 1f)
        // The profile is quadratic: at t = 0.5 with depth 12 the offset is −12·0.25 = −3. Its
        // slope is zero at the rim, so the funnel meets the lagoon without a kink.
        return -depth * rim * rim
    }

    /**
     * maximumDepth subtracts every swell train's absolute amplitude, the highest crest their sum
     * can reach, from the gap between the lagoon and ocean surfaces. With the default swell that
     * margin is 2.4 + 1.4 + 0.7 = 4.5.
     */
    companion object {
        /** The deepest funnel that stays above the open sea under the hole at the crest of its swell. */
        fun maximumDepth(water: WaterConfig): Float =
            StaticArenaMesh.LAGOON_SURFACE_Y - StaticArenaMesh.OCEAN_SURFACE_Y - water.swell.sumOf { kotlin.math.abs(it.amplitude).toDouble() }.toFloat()
    }
}
