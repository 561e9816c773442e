package io.rennetec.render.gl

/** A combat word and its ARGB colour for the GL HUD. */
internal class HudCombatFeedback(val text: String, val argb: Int)
