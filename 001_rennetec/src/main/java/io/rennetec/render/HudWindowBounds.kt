package io.rennetec.render

/** A window's content area on screen, in screen pixels. */
internal data class HudWindowBounds(val x: Int, val y: Int, val width: Int, val height: Int)
