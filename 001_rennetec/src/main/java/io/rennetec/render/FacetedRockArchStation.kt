/*
 * A plain value pairing a parameter t with inner and outer values.
 */
package io.rennetec.render

internal data class FacetedRockArchStation(
    val t: Float,
    val inner: Float,
    val outer: Float,
)
