// Stand-in for the game's online services on this machine: one program on 127.0.0.1 that serves
// the match server (/play), the LAN pairing relay (/lan/*), the phone-pad relay (/pad), the Photon
// bootstrap (/photon/*) and the sign-in and cloud-progress endpoints.
// Start: java -cp <classpath> stubs.StubServerKt [port]   (or -Drennetec.stub.port=PORT; default 8787)
// Then point the game at it: -Drennetec.server=ws://127.0.0.1:PORT/play
package stubs

import io.ktor.server.application.ApplicationStopped
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import kotlin.time.Duration.Companion.seconds

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("rennetec.stub.port")?.toIntOrNull() ?: 8787
    println("stand-in service on ws://127.0.0.1:$port/play")
    stubServer(port).start(wait = true)
}

/** The stand-in service on 127.0.0.1; port 0 picks a free port. */
fun stubServer(port: Int) = embeddedServer(CIO, host = "127.0.0.1", port = port) {
    install(WebSockets) { pingPeriod = 15.seconds }
    // The rooms run on their own scope; they end with the service.
    monitor.subscribe(ApplicationStopped) { stopRooms() }
    routing {
        matchStubs()
        lanStubs()
        padStubs()
        photonStubs()
        accountStubs()
    }
}
