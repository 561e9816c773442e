package io.rennetec.ui.hud

/** ARGB pixel buffer of the given width and height. */
class HudBitmap(val width: Int, val height: Int, val argb: IntArray)
