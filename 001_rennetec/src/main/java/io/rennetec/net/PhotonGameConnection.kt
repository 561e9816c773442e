/*
 * Connects a game client to a match authority through a Photon realtime room. The companion's open
 * posts a client hello to an HTTP bootstrap endpoint and checks the returned allocation. It then
 * runs PhotonConnectionOpener on the Photon network dispatcher. The pump coroutine connects, joins
 * the room, sends the admission token, and forwards the authority's control and snapshot payloads
 * into a bounded channel that readers drain through incoming. send works only while the pump runs
 * and after the join check passes. close cancels the pump, whose finally block runs teardown
 * without cancellation.
 */
package io.rennetec.net

import dev.melrenex.realtime.PhotonClient
import dev.melrenex.realtime.PhotonConfig
import dev.melrenex.realtime.PhotonEvent
import dev.melrenex.realtime.createPhotonClient
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

class PhotonGameConnection internal constructor(
    internal val allocation: PhotonAllocation,
    hello: ClientHello,
    scope: CoroutineScope,
) : GameConnection {
    internal val client: PhotonClient = createPhotonClient(
        PhotonConfig(allocation.appId, allocation.appVersion, allocation.region))
    /**
     * Bounded to 128 payloads; the pump uses trySend, so a full buffer ends the connection rather
     * than suspending the event loop.
     */
    internal val packets = Channel<ByteArray>(128)
    override val incoming: ReceiveChannel<ByteArray> = packets
    /**
     * Completes on the first forwarded packet, or fails with whatever error stopped the pump.
     */
    internal val ready = CompletableDeferred<Unit>()
    internal var leaving = false
    /**
     * Set only after the joined room and master actor match the allocation; it gates send and the
     * master-change check.
     */
    internal var joined = false
    /**
     * Every exit from this loop, whether error, cancellation or a failed check, goes through the
     * catch and finally below.
     */
    private val pump: Job = scope.launch(photonNetworkDispatcher) {
        try {
            check(client.connect(allocation.userId, hello.displayName)) { "Could not start Photon connection" }
            // Drains all pending events each pass, then sleeps 5 ms before polling again.
            while (isActive) {
                for (event in client.service()) when (event) {
                    is PhotonEvent.Connected -> check(client.joinRoom(
                        allocation.photonRoom, allocation.rejoin))
                    is PhotonEvent.Joined -> {
                        // Joining the wrong room, or a room whose master is not the authority,
                        // fails the connection before any token is sent.
                        check(event.roomName == allocation.photonRoom &&
                            event.masterActor == allocation.authorityActor) {
                            "The match authority is no longer available"
                        }
                        joined = true
                        // Code 1 carries the admission token to the match authority.
                        check(client.send(PhotonGameProtocol.JOIN, allocation.joinToken.encodeToByteArray(),
                            true, allocation.authorityActor)) { "Admission could not be sent" }
                    }
                    // Only codes 3 and 4 from the authority are forwarded as packets.
                    is PhotonEvent.Data -> if (event.sender == allocation.authorityActor &&
                        (event.code == PhotonGameProtocol.CONTROL || event.code == PhotonGameProtocol.SNAPSHOT)) {
                        // A full channel makes trySend fail, and this check turns that into a
                        // fatal error.
                        check(packets.trySend(event.payload).isSuccess) {
                            "Connection processing fell behind. Please reconnect." }
                        // Only the first call completes the deferred; later packets leave it
                        // unchanged.
                        ready.complete(Unit)
                    }
                    is PhotonEvent.PeerLeft -> check(event.actor != allocation.authorityActor) {
                        "Match server disconnected" }
                    is PhotonEvent.MasterChanged -> check(!joined ||
                        event.actor == allocation.authorityActor) { "Match server disconnected" }
                    is PhotonEvent.Disconnected -> error("Connection interrupted. Please reconnect.")
                    is PhotonEvent.Error -> error(
                        "Photon connection failed (${event.code}). Please retry.")
                    else -> Unit
                }
                delay(5)
            }
        } catch (error: Throwable) {
            ready.completeExceptionally(error)
            // Cancellation closes the channel normally so readers see a plain end; other failures
            // are rethrown to readers.
            packets.close(if (error !is CancellationException) error else null)
        } finally {
            // NonCancellable lets teardown finish even when close cancelled the pump.
            withContext(NonCancellable, PhotonConnectionTeardown(this@PhotonGameConnection))
        }
    }

    override suspend fun send(bytes: ByteArray, reliable: Boolean) =
        withContext(photonNetworkDispatcher) {
            // Fails once the pump has ended or before the room join was confirmed.
            check(pump.isActive && joined) { "Not connected" }
            // Code 2 carries client updates to the authority.
            check(client.send(PhotonGameProtocol.CLIENT, bytes, reliable, allocation.authorityActor)) {
                "Photon send rejected" }
        }
    override fun requestLeave() { leaving = true }
    override suspend fun close() { pump.cancelAndJoin() }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        suspend fun open(http: HttpClient, endpoint: String, hello: ClientHello, scope: CoroutineScope):
            PhotonGameConnection {
            val url = Url(endpoint)
            // Plain HTTP is accepted only for loopback hosts.
            require(url.protocol == URLProtocol.HTTPS ||
                (url.protocol == URLProtocol.HTTP && url.host in setOf("127.0.0.1", "localhost", "::1"))) {
                "Secure multiplayer bootstrap is required"
            }
            val target = endpoint.trimEnd('/').removeSuffix("/play") + "/photon/connect"
            val response = http.post(target) {
                contentType(ContentType.Application.OctetStream)
                setBody(Codec.encode(ClientEnvelope(hello)))
            }
            val body = response.bodyAsText()
            // The error message is the first 180 characters of the body, or a default when the
            // body is blank.
            if (!response.status.isSuccess()) error(body.take(180).ifBlank { "Match service unavailable" })
            val allocation = json.decodeFromString(PhotonAllocation.serializer(), body)
            // Rejects a non-positive authority actor, a token whose length is not exactly 43, or a
            // blank room name.
            require(allocation.authorityActor > 0 && allocation.joinToken.length == 43 &&
                allocation.photonRoom.isNotBlank())
            require(allocation.appVersion == PhotonGameProtocol.APP_VERSION) { "Game update required" }
            preparePhotonPlatform()
            return withContext(photonNetworkDispatcher,
                PhotonConnectionOpener(allocation, hello, scope))
        }
    }
}
