package io.rennetec.net

import kotlinx.serialization.Serializable

/** Ping carrying the client's clock in milliseconds. */
@Serializable
data class ClientPing(val clientTimeMs: Long)
