package io.rennetec.net

import kotlinx.serialization.Serializable

/**
 * Pong reply carrying the client's timestamp and the server's clock time.
 */
@Serializable
data class ServerPong(
    val clientTimeMs: Long,
    val serverTimeMs: Long,
)
