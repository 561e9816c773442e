package io.rennetec.authority

import io.rennetec.settings.MatchConfig
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonPrimitive
import kotlin.random.Random

class LanHost(
    private val baseConfig: MatchConfig,
    private val scope: CoroutineScope,
) {
    private var socket: WebSocketSession? = null
    private val sendLock = Mutex()
    private var room: MatchRoom? = null
    private val roomLock = Mutex()

    private companion object

    /** Sends [bytes] to guest [id]: the id goes first as a 4-byte big-endian prefix. */
    private suspend fun sendToGuest(id: Int, bytes: ByteArray) {
        val target = socket ?: return
        val framed = ByteArray(bytes.size + 4)
        // Big-endian guest id prefix; for example, id 258 becomes bytes 0,0,1,2. readId reverses
        // this, so both must keep the same order.
        framed[0] = (id ushr 24).toByte()
        framed[1] = (id ushr 16).toByte()
        framed[2] = (id ushr 8).toByte()
        framed[3] = id.toByte()
        bytes.copyInto(framed, 4)
        // The mutex keeps frames from concurrent senders from interleaving on the one socket. The
        // binary and text paths share it.
        sendLock.withLock { target.send(Frame.Binary(true, framed)) }
    }

    /** Sends a text control message; send failures are ignored. */
    private suspend fun sendControl(text: String) {
        val target = socket ?: return
        runCatching {
            sendLock.withLock { target.send(Frame.Text(text)) }
        }
    }

    /**
     * Masking with 0xff stops sign extension; byte 0x80 would otherwise become -128 and corrupt
     * the high bits. Callers must pass at least 4 bytes.
     */
    private fun readId(bytes: ByteArray): Int =
        ((bytes[0].toInt() and 0xff) shl 24) or
            ((bytes[1].toInt() and 0xff) shl 16) or
            ((bytes[2].toInt() and 0xff) shl 8) or
            (bytes[3].toInt() and 0xff)

    /** Re-publish the lobby listing each second whenever its player count, match state
     *  or arena has changed. */
    private suspend fun publishListing() {
        // Starts empty so the first listing always differs and is sent.
        var last = ""
        while (true) {
            delay(1000L)
            // With no room yet, the loop keeps waiting rather than stopping.
            val current = room ?: continue
            val meta = "{\"t\":\"meta\",\"players\":" + current.humanSeats.size +
                ",\"inMatch\":" + (if (current.isInLobby) 0 else 1) +
                ",\"arena\":" + JsonPrimitive(current.currentArenaId) + "}"
            if (meta != last) {
                last = meta
                sendControl(meta)
            }
        }
    }

    private suspend fun roomFor(code: String): MatchRoom = roomLock.withLock {
        // Checking and creating under roomLock means concurrent callers share one room. A later
        // code never replaces an existing room.
        room ?: MatchRoom(
            id = "lan-$code-${Random.nextInt(1_000_000)}",
            playerIds = emptyList(),
            initialConfig = baseConfig.copy(matchesToWin = 1, seed = 0).sanitized(),
            scope = scope,
            seed = Random.nextInt(),
            password = code,
            allowSoloStart = true,
            engineTps = 30,
            allowSpectateAlways = true,
            fillWithBots = true,
            onChanged = { onRoomChanged(it) },
        ).also { room = it }
    }
}
