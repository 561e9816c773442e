package io.rennetec.net

/**
 * Live connection-quality numbers: observable frame rate, update rate and gaps,
 * display delay, authority correction, etc.
 */
data class NetworkStats(
    val fps: Int = 0,
    val updatesPerSecond: Int = 0,
    val maxUpdateGapMs: Int = 0,
    val correctionUnits: Int = 0,
    val bufferDelayMs: Int = 0,
    val combat: CombatTimingStats = CombatTimingStats(),
    val remoteLeadMs: Int = 0,
    val fastLane: Boolean = false,
)
