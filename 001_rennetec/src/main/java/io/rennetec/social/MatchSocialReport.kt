package io.rennetec.social

/**
 * What a finished match amounts to socially: [achievements] are the ones to unlock,
 * [scoreDeltas] are leaderboard increments to post.
 */
data class MatchSocialReport(
    val achievements: List<AchievementId>,
    val scoreDeltas: List<Pair<LeaderboardId, Long>>,
)
