// Stand-in for the LAN pairing relay: /lan/host gives a hosting game its room code and carries its
// guests' frames, /lan/join connects a guest by code, /lan/nearby and /lan/room list the open games.
// Guest frames reach the host prefixed with the guest's id (4 bytes, big-endian), and the host's
// frames come back with the same prefix.
package stubs

import io.rennetec.net.RoomCodes
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

private class LanGameRoom(val host: DefaultWebSocketServerSession, val name: String, @Volatile var arena: String) {
    val guests = ConcurrentHashMap<Int, DefaultWebSocketServerSession>()
    val nextId = AtomicInteger()
    @Volatile var players = 1
    @Volatile var inMatch = false
}

private val lanRooms = ConcurrentHashMap<String, LanGameRoom>()

fun Route.lanStubs() {
    webSocket("/lan/host") {
        val code = RoomCodes.generate({ lanRooms.containsKey(it) })
        val params = call.request.queryParameters
        val room = LanGameRoom(this, params["name"].orEmpty(), params["arena"].orEmpty())
        lanRooms[code] = room
        send(Frame.Text("""{"t":"code","code":"$code"}"""))
        try {
            for (frame in incoming) when (frame) {
                is Frame.Binary -> {
                    val bytes = frame.readBytes()
                    if (bytes.size < 4) continue
                    val guest = room.guests[ByteBuffer.wrap(bytes).int] ?: continue
                    runCatching { guest.send(Frame.Binary(true, bytes.copyOfRange(4, bytes.size))) }
                }
                is Frame.Text -> {
                    val o = runCatching { Json.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: continue
                    fun int(name: String) = (o[name] as? JsonPrimitive)?.intOrNull
                    when ((o["t"] as? JsonPrimitive)?.content) {
                        "meta" -> {
                            int("players")?.let { room.players = it }
                            int("inMatch")?.let { room.inMatch = it != 0 }
                            (o["arena"] as? JsonPrimitive)?.content?.let { room.arena = it }
                        }
                        "kick" -> int("id")?.let { room.guests.remove(it) }?.close()
                    }
                }
                else -> Unit
            }
        } finally {
            lanRooms.remove(code)
            for (guest in room.guests.values) runCatching { guest.close() }
        }
    }

    webSocket("/lan/join") {
        val room = lanRooms[RoomCodes.normalize(call.request.queryParameters["code"].orEmpty())]
            ?: return@webSocket close()
        val id = room.nextId.incrementAndGet()
        room.guests[id] = this
        // The host hears of the guest before its first frame, over the same ordered socket.
        room.host.send(Frame.Text("""{"t":"join","id":$id}"""))
        try {
            for (frame in incoming) {
                if (frame !is Frame.Binary) continue
                val bytes = frame.readBytes()
                room.host.send(Frame.Binary(true, ByteBuffer.allocate(bytes.size + 4).putInt(id).put(bytes).array()))
            }
        } finally {
            if (room.guests.remove(id) != null) runCatching { room.host.send(Frame.Text("""{"t":"leave","id":$id}""")) }
        }
    }

    get("/lan/nearby") {
        val listing = buildJsonObject {
            putJsonArray("games") {
                for ((code, room) in lanRooms) add(buildJsonObject {
                    put("code", code)
                    put("host", room.name)
                    put("players", room.players)
                    put("arena", room.arena)
                    put("inMatch", room.inMatch)
                })
            }
        }
        call.respondText(listing.toString(), ContentType.Application.Json)
    }

    get("/lan/room") {
        val open = RoomCodes.normalize(call.request.queryParameters["code"].orEmpty()).let(lanRooms::containsKey)
        call.respond(if (open) HttpStatusCode.OK else HttpStatusCode.NotFound)
    }
}
