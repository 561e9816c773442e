package io.rennetec.social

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
