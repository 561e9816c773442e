package io.rennetec.game

/** One ranked row of the match standings. */
data class MatchStanding(
    val kartId: Int,
    val rank: Int,
    val name: String,
    val score: Int,
    val isLocal: Boolean,
    val isWinner: Boolean,
)
