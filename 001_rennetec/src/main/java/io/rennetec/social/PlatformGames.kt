package io.rennetec.social

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The platform's game-services API — achievements and leaderboards. The game calls ONLY this
 * object. This build has no services SDK behind it: every entry point is an inert no-op, no
 * player is ever signed in, and there is no native UI.
 */
object PlatformGames {
    /** Acquire the services client. No-op here. */
    fun initialize() {}

    /** Attempt sign-in; always resolves to no player here. */
    suspend fun signIn(): PlatformGamesPlayer? = null

    /** Unlock [id]. Inert here. */
    fun unlockAchievement(id: AchievementId) {}

    /** Post [score] for [board]. Inert here. */
    fun submitScore(board: LeaderboardId, score: Long) {}

    /** Present the platform's own achievements UI. No-op here. */
    fun showAchievements() {}

    /** Present the platform leaderboard UI. No-op here. */
    fun showLeaderboards() {}

    /** Current signed-in player, if any. */
    val player: PlatformGamesPlayer?
        get() = null

    /** Whether the services are live — always false here. */
    val signedIn: Boolean
        get() = false

    /** Whether the platform offers its own achievements/leaderboards UI at all. */
    val hasNativeUi: Boolean
        get() = false
}

/** Whether the platform services are live — an observable mirror, true once signed in. */
var platformGamesSignedIn by mutableStateOf(false)

/** The signed-in player, observable; null while signed out. */
var platformGamesPlayer by mutableStateOf<PlatformGamesPlayer?>(null)

/**
 * Maps a finished match onto achievements and leaderboard increments — the testable
 * translation behind [reportMatchFinished]: playing a match counts, a KO adds to the
 * knockout total, a win unlocks its achievement and adds one to the win total.
 */
fun matchSocialReport(playerScore: Int, playerWon: Boolean): MatchSocialReport =
    MatchSocialReport(
        achievements = buildList {
            // Every finished match unlocks this, whatever the score or result.
            add(AchievementId.FirstMatch)
            // A score of zero or below adds neither the achievement nor a leaderboard delta.
            if (playerScore >= 1) add(AchievementId.FirstKO)
            if (playerWon) add(AchievementId.FirstWin)
        },
        scoreDeltas = buildList {
            // The delta is the match score itself, e.g. a score of 3 posts CareerKOs +3; a win
            // posts CareerWins +1.
            if (playerScore >= 1) add(LeaderboardId.CareerKOs to playerScore.toLong())
            if (playerWon) add(LeaderboardId.CareerWins to 1L)
        },
    )

/** Reports a just-finished match to the platform services. Inert in this build. */
fun reportMatchFinished(playerScore: Int, playerWon: Boolean) {}
