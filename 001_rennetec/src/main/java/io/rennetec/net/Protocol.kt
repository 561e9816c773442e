package io.rennetec.net

/**
 * Wire-protocol version.
 *
 * Bump only when the wire format or per-tick semantics change, not for balance edits,
 * map layouts, new karts, or new items.
 */

const val PROTOCOL_VERSION = 5

/**
 * The server's fixed simulation rate in Hz.
 */
const val SERVER_TICK_HZ = 60

/**
 * The host's base snapshot rate in Hz.
 */
const val SNAPSHOT_HZ = 20

/**
 * View tick for a coalesced input. When [next] releases the same action of the same
 * round that [previous] pressed, the press's view tick is kept; otherwise [next]'s.
 */
fun coalescedActionViewTick(previous: ClientInput?, next: ClientInput): Long = if (
    previous != null &&
    previous.roundId == next.roundId &&
    previous.actionId == next.actionId &&
    previous.actionPressed &&
    !next.actionPressed
) previous.viewTick else next.viewTick
