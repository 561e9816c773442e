package io.rennetec.net

import kotlinx.serialization.Serializable

/**
 * The client→server input command.
 *
 * Movement is a (throttle, steer) pair. [roundId] identifies the round the input belongs to.
 *
 * [viewTick] is the newest state sequence the client had received when this was sent; -1 means
 * "nothing received yet".
 *
 * [actionId] is the id the client stamped on the [actionPressed] press. Zero means "no press".
 */
@Serializable
data class ClientInput(
    val tick: Long,
    val throttle: Float,
    val steer: Float,
    val action: Boolean,
    val actionPressed: Boolean,
    val roundId: Int = 1,
    val actionId: Long = 0,
    val viewTick: Long = -1,
)
