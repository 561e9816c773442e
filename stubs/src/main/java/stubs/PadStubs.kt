// Stand-in for the phone-pad relay: /pad?role=host gives a party screen its pairing code, and
// /pad?code=&name= joins a phone to it. Text frames are small JSON messages; the relay wraps a
// phone's messages as {"t":"from","id":N,"m":...} and unwraps the screen's {"to":N,"m":...}.
package stubs

import io.rennetec.net.RoomCodes
import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

private class PadParty(val screen: DefaultWebSocketServerSession) {
    val phones = ConcurrentHashMap<Int, DefaultWebSocketServerSession>()
    val nextId = AtomicInteger()
}

private val parties = ConcurrentHashMap<String, PadParty>()

fun Route.padStubs() {
    webSocket("/pad") {
        val params = call.request.queryParameters
        if (params["role"] == "host") hostParty() else joinParty(params["code"].orEmpty(), params["name"].orEmpty())
    }
}

private suspend fun DefaultWebSocketServerSession.hostParty() {
    val code = RoomCodes.generate({ parties.containsKey(it) })
    val party = PadParty(this)
    parties[code] = party
    send(Frame.Text("""{"t":"code","code":"$code"}"""))
    try {
        for (frame in incoming) {
            if (frame !is Frame.Text) continue
            val o = runCatching { Json.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: continue
            val phone = (o["to"] as? JsonPrimitive)?.intOrNull?.let { party.phones[it] } ?: continue
            val m = o["m"] ?: continue
            runCatching { phone.send(Frame.Text(m.toString())) }
        }
    } finally {
        parties.remove(code)
        for (phone in party.phones.values) runCatching {
            phone.send(Frame.Text("""{"t":"closed"}"""))
            phone.close()
        }
    }
}

private suspend fun DefaultWebSocketServerSession.joinParty(code: String, name: String) {
    val party = parties[RoomCodes.normalize(code)] ?: run {
        send(Frame.Text("""{"t":"error","reason":"No screen uses that code."}"""))
        return close()
    }
    val id = party.nextId.incrementAndGet()
    party.phones[id] = this
    party.screen.send(Frame.Text("""{"t":"join","id":$id,"name":${JsonPrimitive(name)}}"""))
    send(Frame.Text("""{"t":"hello"}"""))
    try {
        for (frame in incoming) {
            if (frame !is Frame.Text) continue
            val text = frame.readText()
            // Only JSON objects are passed on, so the screen always gets a well-formed frame.
            if (runCatching { Json.parseToJsonElement(text).jsonObject }.isFailure) continue
            party.screen.send(Frame.Text("""{"t":"from","id":$id,"m":$text}"""))
        }
    } finally {
        if (party.phones.remove(id) != null) runCatching { party.screen.send(Frame.Text("""{"t":"leave","id":$id}""")) }
    }
}
