/*
 * Builds a new Ktor client on the CIO engine on every call, with WebSocket support and a limit on
 * connection setup.
 */
package io.rennetec.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.WebSockets

/**
 * The HTTP client for the match server, the relays and the Photon bootstrap. Sockets send a ping
 * every 15 s, so idle relay links stay open.
 */
fun playHttpClient(): HttpClient = HttpClient(CIO) {
    install(WebSockets) { pingIntervalMillis = 15_000 }
    // Only the connect phase is limited; the request and socket timeouts are left unset.
    install(HttpTimeout) { connectTimeoutMillis = NetClient.CONNECT_TIMEOUT_MS }
}
