/*
 * Holds one serializable envelope whose nullable fields each carry a different message payload
 * kind.
 */
package io.rennetec.net

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding accepts input that omits any of them.
 */
@Serializable
data class ServerEnvelope(
    val welcome: ServerWelcome? = null,
    val snapshot: ServerSnapshot? = null,
    val pong: ServerPong? = null,
    val bye: ServerBye? = null,
    val queued: ServerQueued? = null,
    val room: ServerRoom? = null,
    val roundStatus: ServerRoundStatus? = null,
    val snapshotDelta: SnapshotDelta? = null,
    val rtcAnswer: String? = null,
)
