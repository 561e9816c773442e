package io.rennetec.render.gpu

/**
 * A complete, self-contained environment. Everything a backend needs to make
 * any part of the scene look right, carried *by value* in the frame, never by
 * reference to something the renderer has to go and fetch.
 */
data class SceneEnvironment(
    /** Cleared when no pixel is covered. */
    val clearColor: PackedColor = PackedColor(0xFF8ED4F8.toInt()),
    val ambientColor: PackedColor = PackedColor(0xFFEAF5FF.toInt()),
    val ambientIntensity: Float = 0.74f,
    /** Distance fog blends toward this. */
    val fogColor: PackedColor = PackedColor(0xFFD9F3FC.toInt()),
    val fogStart: Float = 1_800f,
    val fogEnd: Float = 6_200f,
    /** Extent of the ground plane and the sky dome around the scene. */
    val groundSize: Float = 0f,
    val skyExtent: Float = 0f,
)
