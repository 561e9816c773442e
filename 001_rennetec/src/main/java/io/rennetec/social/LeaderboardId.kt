package io.rennetec.social

/** Every leaderboard the game keeps a score on. */
enum class LeaderboardId {
    /** Cumulative knockouts. */
    CareerKOs,

    /** Matches won. */
    CareerWins,
}
