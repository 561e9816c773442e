/*
 * Classifies arena quads for the water shader. isWater is derived from shade, so only None counts
 * as dry, and LagoonDressing is water at 60% shading.
 */
package io.rennetec.render.water

/**
 * How an arena quad takes part in the water surface. [shade] is the share of water shading it
 * gets (0 for dry land); [sampledFromShore] faces read their wave energy and depth from the
 * [WaterField], the others get the full swell.
 */
enum class WaterShaping(
    val shade: Float,
    val isVortex: Boolean = false,
    val sampledFromShore: Boolean = false,
) {
    None(0f),
    OpenSea(1f),
    Lagoon(1f, sampledFromShore = true),
    LagoonDressing(0.6f, sampledFromShore = true),
    Vortex(1f, isVortex = true);

    val isWater: Boolean get() = shade > 0f
}
