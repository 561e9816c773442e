package io.rennetec.editor

import io.rennetec.game.ArenaLayout
import io.rennetec.game.BoostPad
import io.rennetec.game.Current
import io.rennetec.game.Geyser
import io.rennetec.game.Obstacle
import io.rennetec.game.Ramp
import io.rennetec.game.Shallow
import io.rennetec.game.Vector2
import io.rennetec.game.Whirlpool

/**
 * The contents of a copy, with one list per kind of arena item.
 */
internal data class Clipboard(
    val pods: List<ArenaLayout.Pod> = emptyList(),
    val pits: List<Obstacle> = emptyList(),
    val boosts: List<BoostPad> = emptyList(),
    val ramps: List<Ramp> = emptyList(),
    val whirlpools: List<Whirlpool> = emptyList(),
    val currents: List<Current> = emptyList(),
    val geysers: List<Geyser> = emptyList(),
    val shallows: List<Shallow> = emptyList(),
    val spawns: List<Vector2> = emptyList(),
    val respawns: List<Vector2> = emptyList(),
    val crates: List<Vector2> = emptyList(),
)
