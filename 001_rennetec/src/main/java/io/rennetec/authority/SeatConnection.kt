package io.rennetec.authority

import io.rennetec.net.ServerEnvelope

import kotlinx.coroutines.CoroutineScope

/** Delivery channel for one authority seat. */
interface SeatConnection {
    /**
     * Scope in which work for this connection runs.
     */
    val scope: CoroutineScope

    suspend fun send(envelope: ServerEnvelope)

    suspend fun close(reason: String)
}
