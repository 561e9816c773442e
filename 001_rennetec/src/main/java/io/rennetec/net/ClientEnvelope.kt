package io.rennetec.net

import kotlinx.serialization.Serializable

/**
 * Envelope that clients send upstream.
 */
@Serializable
data class ClientEnvelope(
    val hello: ClientHello? = null,
    val input: ClientInput? = null,
    val ping: ClientPing? = null,
    val leave: Boolean = false,
    val startMatch: Boolean = false,
    val ready: Boolean = false,
    val botCount: Int? = null,
    val arenaId: String? = null,
    val snapshotAck: SnapshotAck? = null,
    /**
     * Local WebRTC SDP offer for opening the fast lane.
     */
    val rtcOffer: String? = null,
    /** Batched recent inputs. */
    val recentInputs: List<ClientInput> = emptyList(),
    /** Client reports that its fast lane is closed. */
    val fastLaneClosed: Boolean = false,
)
