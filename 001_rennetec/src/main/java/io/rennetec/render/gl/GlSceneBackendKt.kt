@file:JvmName("GlSceneBackendKt")

package io.rennetec.render.gl

private const val FLOATS_PER_VERTEX = 8

/**
 * 8 floats × 4 bytes = 32 bytes per vertex.
 */
private const val VERTEX_STRIDE_BYTES = FLOATS_PER_VERTEX * Float.SIZE_BYTES

/**
 * Shadow map edge length in texels, giving a 2048×2048 texture.
 */
private const val SHADOW_MAP_SIZE = 2048

private const val FRUSTUM_PLANES = 6

// Texture units.
private const val UNIT_SHADOW = 0

private const val UNIT_ALBEDO = 1

private const val SHADOW_HALF_EXTENT = 1_250f

private const val SHADOW_LIGHT_DISTANCE = 2_400f

@Suppress("MagicNumber")
private const val TEXTURED_FLASH_GLOW = 0.9f
