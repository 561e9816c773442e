@file:JvmName("PlatformGamesKt")

package io.rennetec.social

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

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
