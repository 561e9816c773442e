/*
 * Models the online connection as a closed set of states: idle, connecting, queued with wait
 * figures, in a room, in a match holding the server welcome, or disconnected with a reason.
 */
package io.rennetec.net

/**
 * State of the online connection.
 */
sealed interface NetState {
    data object Idle : NetState
    data object Connecting : NetState
    data class Queued(
        val position: Int,
        val humansWaiting: Int,
        val secondsUntilBotFill: Int,
        val roomCode: String = "",
    ) : NetState
    data class InMatch(val welcome: ServerWelcome) : NetState

    data class InRoom(val room: ServerRoom) : NetState

    data class Disconnected(val reason: String, val graceful: Boolean = false) : NetState
}
