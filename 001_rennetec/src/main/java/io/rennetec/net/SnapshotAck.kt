package io.rennetec.net

import kotlinx.serialization.Serializable

/**
 * Acknowledgement of a received snapshot.
 *
 * - [tick]: the snapshot tick being acknowledged.
 * - [roundId]: the round the acknowledged snapshot belongs to.
 * - [requestFull]: asks for a full snapshot instead of a delta; omitted
 *   from the encoding when false unless defaults are encoded.
 */
@Serializable
data class SnapshotAck(
    val tick: Long,
    val roundId: Int,
    val requestFull: Boolean = false,
)
