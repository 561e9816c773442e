package io.rennetec.authority

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

class LanHost(
    private val scope: CoroutineScope,
) {
    private val _status = MutableStateFlow<Status>(Status.Connecting)

    /** Room code handed out by the relay; completed once the room is open. */
    private val code = CompletableDeferred<String>()

    /** Inbound data channels of the relayed guests, keyed by guest id. */
    private val guests = HashMap<Int, Channel<ByteArray>>()
    private val guestsLock = Mutex()

    /** Handles a control message from the relay. */
    private suspend fun control(text: String) {
        // Malformed or non-object text is ignored rather than thrown.
        val obj = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        when ((obj["t"] as? JsonPrimitive)?.content) {
            "code" -> {
                val roomCode = (obj["code"] as? JsonPrimitive)?.content ?: return
                _status.value = Status.Open(roomCode)
                code.complete(roomCode)
            }
            "join" -> {
                val id = obj.int("id") ?: return
                // Holds up to 256 frames per guest; when full, the oldest frame is dropped, so a
                // stalled pump never blocks the sender.
                val inbound = Channel<ByteArray>(256, BufferOverflow.DROP_OLDEST)
                guestsLock.withLock { guests[id] = inbound }
                val conn = RelayedConnection(id)
                // The guest coroutine suspends on code.await() until a "code" message completes
                // it, so a join that arrives before the room opens still starts once the code is
                // known.
                scope.launch {
                    try {
                        pump("lan-$id", inbound, conn, requireDirectLink = true, roomCode = code.await())
                    } finally {
                        guestsLock.withLock { guests.remove(id) }
                    }
                }
            }
            "leave" -> {
                val id = obj.int("id") ?: return
                // The channel is closed outside the lock; an unknown id does nothing.
                guestsLock.withLock { guests.remove(id) }?.close()
            }
            "error" -> fail((obj["reason"] as? JsonPrimitive)?.content ?: "Couldn't host a LAN game.")
        }
    }

    /** Reads an integer field, or null if it is missing or not an integer. */
    private fun JsonObject.int(name: String): Int? = (this[name] as? JsonPrimitive)?.intOrNull

    private companion object
}
