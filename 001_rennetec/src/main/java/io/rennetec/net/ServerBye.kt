/*
 * Serializable value pairing a reason string with a graceful flag.
 */
package io.rennetec.net

import kotlinx.serialization.Serializable

/**
 * If graceful is absent from the input, decoding sets it to false.
 */
@Serializable
data class ServerBye(
    val reason: String,
    val graceful: Boolean = false,
)
