package io.rennetec.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The phone side of a pad: a relay socket for signaling and, when one can be
 * opened, a direct peer lane for the input stream.
 *
 * @param scope the coroutine scope the client's work runs in.
 * @param code the party code to join.
 * @param name the player's name.
 * @param onBuzz force feedback from the screen's effects:
 *   `(millis, intensity 0..1)`.
 */
class PhonePadClient(
    private val scope: CoroutineScope,
    code: String,
    name: String,
    private val onBuzz: (ms: Int, intensity: Float) -> Unit,
    relayUrl: String = PhonePadProtocol.relayUrl,
) {
    sealed interface Status {
        data object Connecting : Status
        data class Connected(
            val seat: Int?,
            val name: String,
            val direct: Boolean,
            val lobby: Boolean,
        ) : Status
        data class Failed(val reason: String) : Status
    }

    var status: Status by mutableStateOf(Status.Connecting)
        internal set

    // Pad input; sendLoop sends it when dirty.
    private var x = 0f
    private var y = 0f
    private var fire = false
    private var aCount = 0
    private var bCount = 0
    private var sCount = 0
    private var dirty = true

    private var seat: Int? = null
    private var seatName = ""
    private var lobby = true

    internal var peer: FastLanePeer? = null
    internal var laneOpen = false
    internal var socket: WebSocketSession? = null
    internal val http = playHttpClient()

    private val job = scope.launch(block = PhonePadRelaySession(relayUrl, code, name, this))

    /** Stick position, clamped to -1..1; tiny moves don't mark the input dirty. */
    fun setStick(x: Float, y: Float) {
        // The dirty check compares against the unclamped input, so a stick held past the edge (say
        // x = 1.5 against a stored 1.0) still marks dirty on every call.
        if (kotlin.math.abs(x - this.x) > 0.01f || kotlin.math.abs(y - this.y) > 0.01f) dirty = true
        this.x = x.coerceIn(-1f, 1f)
        this.y = y.coerceIn(-1f, 1f)
    }

    fun setFire(held: Boolean) {
        // Only the press edge counts: holding fire across many calls adds one to aCount, and
        // releasing never adds.
        if (held && !fire) aCount++ // count the press edge
        if (held != fire) dirty = true
        fire = held
    }

    /** Taps are counted, so quick taps between two sends are not merged. */
    fun pressBack() {
        bCount++
        dirty = true
    }

    fun pressStart() {
        sCount++
        dirty = true
    }

    fun close() {
        // The socket is captured before cancelling the job, so the close closure still gets it.
        val s = socket
        job.cancel()
        peer?.close()
        scope.launch(block = PhonePadClientCloser(s, this))
    }

    // Every 16 ms: a frame when the input changed, otherwise a keepalive
    // every 250 ms.
    internal suspend fun sendLoop() {
        var sinceLast = 0L
        while (true) {
            delay(SEND_INTERVAL_MS)
            // With a 16 ms tick, an idle pad sends a keepalive on the 16th tick, at 256 ms.
            sinceLast += SEND_INTERVAL_MS
            if (dirty || sinceLast >= KEEPALIVE_MS) {
                dirty = false
                sinceLast = 0L
                // Lane first; the relay socket is the fallback.
                val msg = PhonePadProtocol.input(x, y, fire, aCount, bCount, sCount)
                // The lane is used only while open; a failed or missing peer send falls through to
                // the relay socket, so a frame is never dropped just because the lane closed.
                if (!laneOpen || peer?.send(msg.encodeToByteArray()) != true) {
                    runCatching { socket?.send(Frame.Text(msg)) }
                }
            }
        }
    }

    internal fun publish() {
        // Once Failed, the status stays Failed; later lane or seat events don't turn it back to
        // Connected.
        if (status is Status.Failed) return
        status = Status.Connected(seat, seatName, laneOpen, lobby)
    }

    internal fun handle(text: String) {
        val o = PhonePadProtocol.parse(text) ?: return
        when (PhonePadProtocol.type(o)) {
            "hello" -> publish()
            "seat" -> {
                // A negative seat from the screen is stored as null, meaning no seat yet.
                seat = PhonePadProtocol.int(o, "seat")?.takeIf { it >= 0 }
                seatName = PhonePadProtocol.string(o, "name") ?: ""
                // A missing lobby field keeps the pad in the lobby; any nonzero value means true.
                lobby = PhonePadProtocol.int(o, "lobby")?.let { it != 0 } ?: true
                publish()
            }
            "offer" -> PhonePadProtocol.string(o, "sdp")?.let(::answer)
            "buzz" -> onBuzz(
                PhonePadProtocol.int(o, "ms") ?: 40,
                (PhonePadProtocol.int(o, "i") ?: 50) / 100f,
            )
            "closed" -> status = Status.Failed("The screen closed its party.")
            "error" -> status = Status.Failed(PhonePadProtocol.string(o, "reason") ?: "Couldn't join that screen.")
        }
    }

    private fun answer(offer: String) {
        // A new offer replaces any earlier peer, so only one lane exists at a time.
        peer?.close()
        val p = createFastLanePeer() ?: return // no peer support here
        peer = p
        p.setListener(
            object : FastLaneListener {
                override fun onOpen() {
                    // Listener callbacks hop onto scope before touching laneOpen and status.
                    scope.launch {
                        laneOpen = true
                        publish()
                    }
                }

                override fun onMessage(bytes: ByteArray) {
                    // Lane messages take the same path as relay text, so the screen may send any
                    // message type over either.
                    val text = bytes.decodeToString()
                    scope.launch { handle(text) }
                }

                override fun onClosed() {
                    scope.launch {
                        laneOpen = false
                        publish()
                    }
                }
            },
        )
        p.answer(offer) { sdp -> scope.launch(block = PhonePadAnswerSender(sdp, p, this@PhonePadClient)) }
    }

    private companion object {
        /** Send tick, about 60 Hz. */
        const val SEND_INTERVAL_MS = 16L

        /** Longest gap between frames when the input is unchanged. */
        const val KEEPALIVE_MS = 250L
    }
}
