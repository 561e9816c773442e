/*
 * Collects the raw GL enum values as compile-time constants named after their GL counterparts, so
 * callers of GlApi can pass them without depending on a binding library. Each const val is inlined
 * where it is used, and the JvmName annotation sets the Java facade class name to GlConstants.
 */
@file:JvmName("GlConstants")

package io.rennetec.render.gl

// The GL enum values the backends pass through [GlApi]; identical in desktop GL and GLES 3.
internal const val GL_DEPTH_BUFFER_BIT = 0x00000100
internal const val GL_COLOR_BUFFER_BIT = 0x00004000
internal const val GL_TRIANGLES = 0x0004
/**
 * GL_ONE is a blend factor for blendFunc and blendFuncSeparate, not an enum like its neighbours.
 */
internal const val GL_ONE = 1
internal const val GL_SRC_ALPHA = 0x0302
internal const val GL_ONE_MINUS_SRC_ALPHA = 0x0303
internal const val GL_FRONT = 0x0404
internal const val GL_BACK = 0x0405
internal const val GL_CULL_FACE = 0x0B44
internal const val GL_DEPTH_TEST = 0x0B71
internal const val GL_BLEND = 0x0BE2
internal const val GL_SCISSOR_TEST = 0x0C11
internal const val GL_LEQUAL = 0x0203
internal const val GL_TEXTURE_2D = 0x0DE1
internal const val GL_UNSIGNED_INT = 0x1405
internal const val GL_FLOAT = 0x1406
internal const val GL_LINEAR = 0x2601
internal const val GL_LINEAR_MIPMAP_LINEAR = 0x2703
internal const val GL_TEXTURE_MAG_FILTER = 0x2800
internal const val GL_TEXTURE_MIN_FILTER = 0x2801
internal const val GL_TEXTURE_WRAP_S = 0x2802
internal const val GL_TEXTURE_WRAP_T = 0x2803
internal const val GL_REPEAT = 0x2901
internal const val GL_CLAMP_TO_EDGE = 0x812F
/**
 * Texture units are consecutive, so unit n is GL_TEXTURE0 + n, and GL_TEXTURE1 equals GL_TEXTURE0
 * + 1.
 */
internal const val GL_TEXTURE0 = 0x84C0
internal const val GL_TEXTURE1 = 0x84C1
internal const val GL_ARRAY_BUFFER = 0x8892
internal const val GL_ELEMENT_ARRAY_BUFFER = 0x8893
internal const val GL_STATIC_DRAW = 0x88E4
internal const val GL_DYNAMIC_DRAW = 0x88E8
