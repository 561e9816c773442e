package io.rennetec.social

/** Every achievement the game knows about. */
enum class AchievementId {
    /**
     * Entries are unlocked by name through the platform, so renaming one changes which achievement
     * it maps to.
     */
    FirstMatch,
    FirstKO,
    FirstWin,
}
