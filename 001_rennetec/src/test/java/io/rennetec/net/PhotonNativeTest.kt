/*
 * Checks that openGameConnection, given the stub server's /play URL, returns a connection whose
 * incoming channel eventually delivers a server envelope carrying a welcome.
 */
package io.rennetec.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.rennetec.game.ArenaRoster
import kotlin.test.Test
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.stubServer

/**
 * Runs in a JVM of its own, started with -Dphoton.kmp.library set to the stand-in built from
 * stubs/native, since PhotonTest needs a JVM in which that library is missing.
 */
class PhotonNativeTest {
    @Test
    fun photonPathDeliversTheWelcome() = runBlocking {
        val server = stubServer(0).start()
        try {
            val port = server.engine.resolvedConnectors().first().port
            System.setProperty("rennetec.server", "http://127.0.0.1:$port")
            val hello = ClientHello(displayName = "Ada", contentFingerprint = ArenaRoster.contentFingerprint)
            val connection = openGameConnection(HttpClient(CIO), "http://127.0.0.1:$port/play", hello, this)
            withTimeout(10_000) {
                // Messages are decoded and discarded one by one until one carries a welcome. The
                // 10 s timeout bounds the wait.
                while (Codec.decodeServer(connection.incoming.receive()).welcome == null) Unit
            }
            // The connection is asked to leave first and then closed.
            connection.requestLeave()
            connection.close()
        } finally {
            server.stop(0, 0)
        }
    }
}
