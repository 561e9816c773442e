package io.rennetec.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.rennetec.ui.input.GamepadState
import io.rennetec.ui.input.PadReading
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

/**
 * The room's side of the phone controller system: holds a pairing code from
 * the relay, reconnecting after a failure, and turns connected phones into
 * virtual gamepads. Each phone gets a fast lane where the platform can create
 * one; the relay socket carries everything else.
 */
class PhonePadHost(
  private val scope: CoroutineScope,
  private val relayUrl: String = PhonePadProtocol.relayUrl,
) {
  sealed interface Status {
    /** Asking the relay for a room code. */
    data object Connecting : Status
    /** Open for phones — render [code] somewhere they can read it from a chair. */
    data class Ready(val code: String) : Status
    /** No pairing server (or no network); [reason] says why. */
    data class Offline(val reason: String) : Status
  }

  var status: Status by mutableStateOf(Status.Connecting)
    private set

  /** Phones currently connected. */
  var connectedPhones by mutableStateOf(0)
    private set

  /** One connected phone's latest state plus the press latches its button counts feed. */
  internal class Phone(val id: Int, val name: String) {
    var x = 0f
    var y = 0f
    var fire = false
    var aCount = 0
    var bCount = 0
    var sCount = 0

    val confirm = PressLatch()
    val back = PressLatch()
    val start = PressLatch()

    /** The phone's fast lane, or null if none was created. */
    var peer: FastLanePeer? = null
    /** Whether [peer] is actually open — sends fall back to the relay until it is. */
    var laneOpen = false

    /** Last seat frame pushed to this phone, so assignments are re-sent only on change. */
    var seatMessage: String? = null

    /** Fold one controller frame in: sticks replace wholesale, button counts latch. */
    fun accept(message: JsonObject) {
      // Sticks arrive as integers in -100..100; out-of-range values are clamped, so 150 becomes
      // 1.0 and -40 becomes -0.4. A missing axis reads as centred.
      x = (PhonePadProtocol.int(message, "x") ?: 0).coerceIn(-100, 100) / 100f
      y = (PhonePadProtocol.int(message, "y") ?: 0).coerceIn(-100, 100) / 100f
      fire = PhonePadProtocol.int(message, "f") == 1
      // Counts only travel upward; a lower count never replaces a higher one.
      aCount = maxOf(aCount, PhonePadProtocol.int(message, "a") ?: 0)
      bCount = maxOf(bCount, PhonePadProtocol.int(message, "b") ?: 0)
      sCount = maxOf(sCount, PhonePadProtocol.int(message, "s") ?: 0)
    }

    /** Normalize the latest state into the shared per-pad vocabulary. */
    fun reading(): PadReading {
      // The same held value feeds two button slots of the pad state.
      val fireHeld = confirm.level(fire, aCount)
      return PadReading(
        "phone-$id",
        "$name's phone",
        GamepadState(
          x,
          y,
          false,
          start.level(false, sCount),
          fireHeld,
          fireHeld,
          back.level(false, bCount),
          x,
          -y,
        ),
      )
    }
  }

  internal val phones = LinkedHashMap<Int, Phone>()
  private var socket: WebSocketSession? = null
  internal val http = playHttpClient()

  /**
   * The loop starts as soon as the host is constructed; there is no separate start call.
   */
  private val job = scope.launch { run() }

  private suspend fun run() {
    try {
      while (true) {
        try {
          val session = http.webSocketSession("$relayUrl?role=host")
          socket = session
          for (frame in session.incoming) {
            if (frame is Frame.Text) handle(frame.readText())
          }
          // Stream ended; an earlier error's reason is kept if there was one.
          if (status !is Status.Offline) status = Status.Offline("The pairing service hung up.")
        } catch (e: CancellationException) {
          // Cancellation must escape to the outer finally; swallowing it in the catch below would
          // keep the retry loop running after close().
          throw e
        } catch (_: Throwable) {
          // Any connect or read failure means the relay is unreachable.
          status = Status.Offline("Phones can't pair without an internet connection.")
        }
        // Phones are gone with the socket that carried them.
        socket = null
        // Lanes are closed before clearing so no peer outlives the map entry that could reach it;
        // later "from" frames for old ids then find no phone and are dropped.
        for (phone in phones.values) phone.peer?.close()
        phones.clear()
        connectedPhones = 0
        delay(RETRY_MS)
      }
    } finally {
      socket = null
      for (phone in phones.values) phone.peer?.close()
      phones.clear()
      connectedPhones = 0
    }
  }

  private fun handle(text: String) {
    val message = PhonePadProtocol.parse(text) ?: return
    when (PhonePadProtocol.type(message)) {
      "code" -> PhonePadProtocol.string(message, "code")?.let { status = Status.Ready(it) }
      "join" -> {
        val id = PhonePadProtocol.int(message, "id") ?: return
        val name = PhonePadProtocol.string(message, "name")?.takeIf { it.isNotBlank() } ?: "Player"
        val phone = Phone(id, name)
        // A repeated join for the same id replaces the earlier Phone, resetting its counts and
        // latches; the old peer is not closed here.
        phones[id] = phone
        connectedPhones = phones.size
        offerLane(phone)
      }
      "leave" -> {
        // An unknown or missing id removes nothing, and the count is simply re-read.
        phones.remove(PhonePadProtocol.int(message, "id"))?.peer?.close()
        connectedPhones = phones.size
      }
      "error" -> status = Status.Offline(
        PhonePadProtocol.string(message, "reason") ?: "Phones can't pair right now.",
      )
      "from" -> {
        // Frames for ids that never joined, or already left, are ignored.
        val phone = phones[PhonePadProtocol.int(message, "id") ?: return] ?: return
        val inner = message["m"] as? JsonObject ?: return
        when (PhonePadProtocol.type(inner)) {
          "in" -> phone.accept(inner)
          "answer" -> PhonePadProtocol.string(inner, "sdp")?.let { phone.peer?.acceptAnswer(it) }
        }
      }
    }
  }

  /** Open a fast lane to [phone], if this platform can host one — otherwise it
   *  simply stays on the relay. */
  private fun offerLane(phone: Phone) {
    // A null peer means this platform has no fast lane, and the phone stays relay-only.
    val peer = createFastLanePeer() ?: return
    phone.peer = peer
    peer.setListener(object : FastLaneListener {
      // Listener callbacks hop onto scope so phone state is changed there, not on the lane's own
      // thread.
      override fun onOpen() { scope.launch(block = PhoneLaneOpenMarker(phone)) }
      override fun onMessage(bytes: ByteArray) {
        val text = bytes.decodeToString()
        scope.launch(block = PhoneLaneMessageHandler(text, phone))
      }
      override fun onClosed() { scope.launch(block = PhoneLaneClosedMarker(phone)) }
    })
    peer.createOffer { offer ->
      scope.launch(block = PhoneLaneOfferSender(offer, this, phone, peer))
    }
  }

  /** The latest reading of every connected phone, as `phone-<id>` pads. */
  fun readings(): List<PadReading> = phones.values.map(Phone::reading)

  /** Buzz the phone behind [padId] (`phone-<id>` form); the duration is
   *  clamped to 1..1000 ms. */
  fun rumble(padId: String, durationMs: Int, intensity: Float) {
    val phone = phoneFor(padId) ?: return
    // A 5000 ms request becomes 1000 ms and 0 becomes 1 ms; intensity passes through unclamped.
    sendTo(phone, PhonePadProtocol.buzz(durationMs.coerceIn(1, 1000), intensity))
  }

  /** Send the running room's seat map — `phone-<id>` → (player number, tint
   *  name) — down to every phone over the relay. A seat that hasn't changed
   *  since the last send is not re-sent. */
  fun assignSeats(seats: Map<String, Pair<Int, String>>, lobby: Boolean) {
    for (phone in phones.values) {
      // A phone without a seat still gets a frame, with null number and tint.
      val (number, tint) = seats["phone-${phone.id}"] ?: (null to null)
      val message = PhonePadProtocol.seat(number, tint, lobby)
      // Identical seat frames are skipped, so calling this every tick sends only changes; the
      // first call for a new phone always sends because seatMessage starts null.
      if (message == phone.seatMessage) continue
      phone.seatMessage = message
      // Seat frames bypass the fast lane and always go over the relay socket.
      sendTo(phone, message, false)
    }
  }

  /** Tear the room down: cancels the connection loop, closes every phone's
   *  lane, and closes the relay socket in [scope]. */
  fun close() {
    // The socket is captured before cancelling, because the loop's finally sets it to null.
    val session = socket
    job.cancel()
    for (phone in phones.values) phone.peer?.close()
    phones.clear()
    scope.launch(block = PhonePadHostCloser(session, this))
  }

  /** `phone-<id>` pad ids are the only kind this host owns. */
  private fun phoneFor(padId: String): Phone? =
    padId.removePrefix("phone-").toIntOrNull()?.let(phones::get)

  /** Best-effort delivery to one phone: the fast lane while it's open and
   *  [laneAllowed], the relay otherwise. */
  internal fun sendTo(phone: Phone, payload: String, laneAllowed: Boolean = true) {
    // A failed lane send (send returning false or a null peer) falls through to the relay rather
    // than dropping the payload.
    if (laneAllowed && phone.laneOpen && phone.peer?.send(payload.encodeToByteArray()) == true) {
      return
    }
    // With no relay socket, such as between retries, the payload is discarded.
    val session = socket ?: return
    scope.launch(block = PhoneRelaySender(session, phone, payload))
  }

  private companion object {
    /** How long to wait before asking the relay for a code again. */
    const val RETRY_MS = 3_000L
  }
}
