/*
 * Expects openGameConnection against the stub server's /play endpoint to fail when the Photon
 * native library is absent from this JVM. The failure must be an IllegalStateException with a
 * fixed message.
 */
package io.rennetec.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import stubs.stubServer

class PhotonTest {
    /** The stand-in bootstrap allocates a room; with no photon_kmp here the connection then fails as an Exception. */
    @Test
    fun httpEndpointBootstrapsThenReportsTheMissingNativeLibrary() = runBlocking {
        val server = stubServer(0).start()
        try {
            val port = server.engine.resolvedConnectors().first().port
            // assertFailsWith also fails the test if no exception is thrown or if one of another
            // type is thrown.
            val error = assertFailsWith<IllegalStateException> {
                openGameConnection(HttpClient(CIO), "http://127.0.0.1:$port/play", ClientHello(displayName = "Ada"), this)
            }
            assertEquals("Photon is not available on this device", error.message)
        } finally {
            server.stop(0, 0)
        }
    }
}
