package io.rennetec.render

/** One rock of the coastal mesas: centre, radii, height, palette index and seed. */
internal data class CoastalRock(
    val x: Float,
    val z: Float,
    val radiusX: Float,
    val radiusZ: Float,
    val height: Float,
    val palette: Int,
    val seed: Int,
)
