/*
 * Declares a file-private per-vertex float count; top-level members compile into class
 * GlSceneBackendKt.
 */
@file:JvmName("GlSceneBackendKt")

package io.rennetec.render.gl

/**
 * Private, so visible only within this file.
 */
private const val FLOATS_PER_VERTEX = 8
