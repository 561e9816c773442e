/*
 * Holds a mine's owner, team and position, plus mutable arming, age, lifetime and alive state.
 */
package io.rennetec.game

data class Mine(
    val id: Int,
    val ownerId: Int,
    val team: KartTeam,
    val position: Vector2,
    var armTimer: Float,
    var ageSec: Float = 0f,
    var lifetime: Float = 25f,
    var alive: Boolean = true,
)
