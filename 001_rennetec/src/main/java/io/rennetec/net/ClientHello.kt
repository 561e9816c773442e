package io.rennetec.net

import kotlinx.serialization.Serializable

/**
 * The first message of every game connection. One class serves both ends, so the defaults that
 * ProtoBuf leaves out of the bytes are the same on either side.
 *
 * [intent] is one of [PlayIntent]; [matchId] and [resumeToken] are set only when resuming.
 */
@Serializable
data class ClientHello(
    val version: Int = PROTOCOL_VERSION,
    val displayName: String = "",
    val boatId: String = "",
    val intent: String = PlayIntent.QUEUE,
    val roomCode: String = "",
    val arenaId: String = "",
    val hasPremium: Boolean = false,
    val contentFingerprint: String = "",
    val matchId: String = "",
    val resumeToken: String = "",
    val authToken: String? = null,
    val websocket: Boolean = false,
    /** Whether this client decodes delta snapshots. */
    val snapshotDeltas: Boolean = true,
)
