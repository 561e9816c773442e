package io.rennetec.net

import io.rennetec.game.ActionConfirmation
import io.rennetec.game.MatchPhase
import io.rennetec.game.PickupConfirmation
import kotlinx.serialization.Serializable

/**
 * A whole-world update, authoritative server -> clients.
 * Positions are in the same space as `NetKart`.
 *
 * Timing fields carry the match clock as plain wire scalars.
 */
@Serializable
data class ServerSnapshot(
    /** Authoritative sim tick this snapshot was dispatched from. */
    val tick: Long,
    /** Highest client input tick the server has applied. */
    val ackedInputTick: Long,
    val phase: MatchPhase,
    val matchTimeSec: Float,
    val matchTimeRemainingSec: Float,
    val overtimeRemainingSec: Float,
    val openingCountdownSec: Float,
    val matchOver: Boolean,
    /** Id of the winner, if one is set. */
    val winnerId: Int? = null,
    val karts: List<NetKart> = emptyList(),
    val projectiles: List<NetProjectile> = emptyList(),
    val pickups: List<NetPickup> = emptyList(),
    val mines: List<NetMine> = emptyList(),
    val events: List<NetEvent> = emptyList(),
    val roundId: Int = 1,
    /** Whether authoritative receipts ([actions], [collections]) ship alongside entity state. */
    val combatReceipts: Boolean = false,
    val actions: List<ActionConfirmation> = emptyList(),
    val collections: List<PickupConfirmation> = emptyList(),
    /** Worst update step duration since the last snapshot, in microseconds; 0 when not reported. */
    val maxStepMicros: Long = 0,
    /** Worst tick scheduling lateness since the last snapshot, in microseconds, sibling to
     *  [maxStepMicros]; 0 when not reported. */
    val maxTickLatenessMicros: Long = 0,
) {
    /**
     * An empty companion object still gives `ServerSnapshot.Companion` a name, so extension
     * functions and properties can be declared on it and called as `ServerSnapshot.x(...)`. The
     * serialization plugin adds its generated `serializer()` to this same companion, so
     * `ServerSnapshot.serializer()` stays reachable here as well.
     */
    companion object
}
