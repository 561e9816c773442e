package io.rennetec.render.gpu

/** CPU-baked main menu boat. */
 class MenuHullBake(
    val px: FloatArray,
    val py: FloatArray,
    val pz: FloatArray,
    val nx: FloatArray,
    val ny: FloatArray,
    val nz: FloatArray,
    val u: FloatArray,
    val v: FloatArray,
    val baseR: FloatArray,
    val baseG: FloatArray,
    val baseB: FloatArray,
    val roughness: FloatArray,
    val metallic: FloatArray,
    val textureIndex: IntArray,
    val textures: List<MenuTexture>,
    val triCount: Int,
)
