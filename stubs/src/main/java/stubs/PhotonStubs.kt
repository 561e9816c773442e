// Stand-in for the Photon bootstrap service and the Photon cloud room: POST /photon/connect
// allocates a room for the posted hello, and WS /photon/room carries that room's traffic (as the
// records of stubs/native/photon_kmp.c) between the player and an authority actor that plays the
// hello through this service's own /play.
package stubs

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.rennetec.net.Codec
import io.rennetec.net.PhotonAllocation
import io.rennetec.net.PhotonGameProtocol
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import io.ktor.client.plugins.websocket.WebSockets as ClientWebSockets

private const val AUTHORITY = 1
private const val PLAYER = 2
private const val ALLOCATION_TTL_MS = 60_000L

private class PhotonSlot(val allocation: PhotonAllocation, val hello: ByteArray)

private val slots = ConcurrentHashMap<String, PhotonSlot>()
private val random = SecureRandom()
private val playClient by lazy { HttpClient(CIO) { install(ClientWebSockets) } }

/** [bytes] random bytes as unpadded base64url; 32 bytes make the 43-character join token. */
private fun token(bytes: Int): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

/** One poll record: a tag byte, then Int (4 bytes), Boolean (1), String and ByteArray (length + bytes). */
internal fun photonRecord(tag: Int, vararg fields: Any): ByteArray {
    val bytes = ByteArrayOutputStream()
    val out = DataOutputStream(bytes)
    out.writeByte(tag)
    for (field in fields) when (field) {
        is Int -> out.writeInt(field)
        is Boolean -> out.writeBoolean(field)
        is String -> field.encodeToByteArray().let { out.writeInt(it.size); out.write(it) }
        is ByteArray -> { out.writeInt(field.size); out.write(field) }
    }
    return bytes.toByteArray()
}

fun Route.photonStubs() {
    post("/photon/connect") {
        val body = call.receive<ByteArray>()
        if (runCatching { Codec.decodeClient(body).hello }.getOrNull() == null) {
            return@post call.respondText("A hello is required", status = HttpStatusCode.BadRequest)
        }
        val allocation = PhotonAllocation(
            appId = "stubs", appVersion = PhotonGameProtocol.APP_VERSION, region = "local",
            photonRoom = "room-" + token(9), authorityActor = AUTHORITY, userId = "player-" + token(9),
            joinToken = token(32), expiresAtMs = System.currentTimeMillis() + ALLOCATION_TTL_MS,
        )
        slots[allocation.photonRoom] = PhotonSlot(allocation, body)
        call.respondText(Json.encodeToString(PhotonAllocation.serializer(), allocation), ContentType.Application.Json)
    }
    // Player frames are [code: Int][payload]; every frame sent back is one poll record.
    webSocket("/photon/room") {
        // Taking the slot out on the first attempt lets only one socket use each allocation,
        // whereas a Photon cloud room admits several actors up to its player limit.
        val slot = slots.remove(call.parameters["room"].orEmpty())
        if (slot == null || slot.allocation.expiresAtMs < System.currentTimeMillis()) {
            return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "No such room"))
        }
        send(Frame.Binary(true, photonRecord(3, slot.allocation.photonRoom, PLAYER, AUTHORITY)))
        val admission = (incoming.receive() as Frame.Binary).readBytes()
        if (ByteBuffer.wrap(admission).getInt() != PhotonGameProtocol.JOIN ||
            admission.copyOfRange(4, admission.size).decodeToString() != slot.allocation.joinToken) {
            return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Admission refused"))
        }
        val play = playClient.webSocketSession("ws://127.0.0.1:${call.request.local.localPort}/play")
        play.send(Frame.Binary(true, slot.hello))
        val down = launch {
            for (frame in play.incoming) if (frame is Frame.Binary) {
                val bytes = frame.readBytes()
                val envelope = Codec.decodeServer(bytes)
                val code = if (envelope.snapshot != null || envelope.snapshotDelta != null) {
                    PhotonGameProtocol.SNAPSHOT
                } else {
                    PhotonGameProtocol.CONTROL
                }
                send(Frame.Binary(true, photonRecord(7, AUTHORITY, code, bytes)))
            }
            send(Frame.Binary(true, photonRecord(6, AUTHORITY, false)))
        }
        try {
            for (frame in incoming) if (frame is Frame.Binary) {
                val bytes = frame.readBytes()
                if (ByteBuffer.wrap(bytes).getInt() == PhotonGameProtocol.CLIENT) {
                    play.send(Frame.Binary(true, bytes.copyOfRange(4, bytes.size)))
                }
            }
        } finally {
            down.cancel()
            play.close()
        }
    }
}
