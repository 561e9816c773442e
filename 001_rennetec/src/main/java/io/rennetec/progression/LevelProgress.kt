package io.rennetec.progression

/** Where a lifetime XP total sits on the ladder, with the bar for the next level. */
data class LevelProgress(
    val level: Int,
    /** XP accumulated toward `level + 1`. */
    val xpIntoLevel: Long,
    /** XP needed for this level → the next, i.e. the length of the bar. */
    val xpForNextLevel: Long,
) {
    /**
     * A zero-length bar would divide by zero; the clamp keeps the result in 0..1.
     */
    val fraction: Float get() = (xpIntoLevel.toFloat() / xpForNextLevel).coerceIn(0f, 1f)
}
