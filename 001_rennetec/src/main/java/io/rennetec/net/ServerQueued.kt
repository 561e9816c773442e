package io.rennetec.net

import kotlinx.serialization.Serializable

/**
 * Queue status: the client's position, how many humans are waiting, and
 * how many seconds remain until bots fill the remaining slots.
 */
@Serializable
data class ServerQueued(
    val position: Int,
    val humansWaiting: Int,
    val secondsUntilBotFill: Int,
    /** Room code; empty by default. */
    val roomCode: String = "",
)
