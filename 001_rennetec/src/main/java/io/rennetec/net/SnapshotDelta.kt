package io.rennetec.net

import kotlinx.serialization.Serializable

/**
 * Delta against the snapshot at [baseTick]. [changed] holds the changed
 * records; the order lists hold the full id lists of each kind.
 */
@Serializable
data class SnapshotDelta(
    val baseTick: Long,
    val changed: ServerSnapshot,
    // Full id lists for membership reconciliation.
    val kartOrder: List<Int>,
    val projectileOrder: List<Int>,
    val pickupOrder: List<Int>,
    val mineOrder: List<Int>,
)
