// Stand-in for the inside of the photon_kmp native library: stubs/native/photon_kmp.c hands each
// PhotonNative call to this object. A room is a WebSocket to the stubs service's /photon/room
// (found through -Drennetec.server), whose frames are ready-made poll records.
package stubs

import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong

object PhotonNativeStandIn {
    private class Client(val region: String) : WebSocket.Listener {
        val events = ConcurrentLinkedQueue<ByteArray>()
        val partial = ByteArrayOutputStream()
        @Volatile var socket: WebSocket? = null

        override fun onOpen(webSocket: WebSocket) {
            socket = webSocket
            webSocket.request(1)
        }

        override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
            partial.write(ByteArray(data.remaining()).also(data::get))
            if (last) events.add(partial.toByteArray()).also { partial.reset() }
            webSocket.request(1)
            return null
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            if (socket != null) events.add(photonRecord(2, statusCode))
            return null
        }

        override fun onError(webSocket: WebSocket, error: Throwable) {
            events.add(photonRecord(8, 0, error.message ?: error.toString()))
        }
    }

    private val clients = ConcurrentHashMap<Long, Client>()
    private val handles = AtomicLong()
    private val http by lazy { HttpClient.newHttpClient() }

    /**
     * Only the region is kept, for the connected record; the app id, version and protocol are
     * ignored, whereas a Photon client sends the app id and version to the cloud and connects over
     * the chosen transport.
     */
    @JvmStatic
    fun create(app: ByteArray, version: ByteArray, region: ByteArray, protocol: Int): Long =
        handles.incrementAndGet().also { clients[it] = Client(region.decodeToString()) }

    @JvmStatic
    fun destroy(handle: Long) {
        clients.remove(handle)?.socket?.abort()
    }

    /**
     * Connecting succeeds at once with no network traffic and ignores the user and nickname,
     * whereas a Photon client reaches the cloud asynchronously and reports the outcome later.
     */
    @JvmStatic
    fun connect(handle: Long, user: ByteArray, nickname: ByteArray): Boolean =
        clients.getValue(handle).let { it.events.add(photonRecord(1, it.region)) }

    /** Room traffic arrives on the socket's own threads, so a service round has nothing to do. */
    @JvmStatic
    fun service(handle: Long): Boolean = true

    @JvmStatic
    fun poll(handle: Long): ByteArray? = clients[handle]?.events?.poll()

    @JvmStatic
    fun joinRoom(handle: Long, name: ByteArray, rejoin: Boolean): Boolean {
        val client = clients.getValue(handle)
        val server = System.getProperty("rennetec.server") ?: return false
        val base = server.trimEnd('/').removeSuffix("/play").replaceFirst("http", "ws")
        val room = URLEncoder.encode(name.decodeToString(), Charsets.UTF_8)
        http.newWebSocketBuilder().buildAsync(URI("$base/photon/room?room=$room"), client)
            .exceptionally { error -> client.events.add(photonRecord(8, 0, error.message ?: "Room unreachable")); null }
        return true
    }

    @JvmStatic
    fun leave(handle: Long, rejoin: Boolean): Boolean {
        val client = clients.getValue(handle)
        val socket = client.socket ?: return false
        client.socket = null
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join()
        return client.events.add(photonRecord(4))
    }

    @JvmStatic
    fun disconnect(handle: Long) {
        clients[handle]?.let { client -> client.socket?.abort(); client.socket = null }
    }

    /**
     * The reliable flag and target actor are ignored, and each event is written to the room socket
     * before this returns, whereas a Photon client can send events unreliably or to chosen actors.
     */
    @JvmStatic
    fun send(handle: Long, code: Int, data: ByteArray, reliable: Boolean, actor: Int): Boolean {
        val socket = clients.getValue(handle).socket ?: return false
        val frame = ByteBuffer.allocate(4 + data.size).putInt(code).put(data).flip()
        socket.sendBinary(frame, true).join()
        return true
    }
}
