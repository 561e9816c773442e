/*
 * Runs one connect attempt from start to finish: resolve the auth token, open the connection, and
 * stop if a newer attempt has started. It then binds the session, decoder, datagram channel, fast
 * lane and input outbox before handing control to the pump. The epoch captured at construction is
 * compared with client.connectGeneration before every write to shared client state, namely the
 * session, outbox, fast lane and _state. Errors become a Disconnected state, and the finally block
 * always closes the held connection.
 */
package io.rennetec.net

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException

/**
 * One match session launched by [NetClient.connect]: open the connection, pump it into a
 * snapshot decoder and tear it down again, with every state change guarded by the connect
 * epoch so a superseded session cannot touch the client's current state.
 */
internal class NetClientSessionRunner(
    private val hello: ClientHello,
    private val url: String,
    private val client: NetClient,
    private val epoch: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The connection sits in an atomic holder so the finally block can close whatever was
        // opened; it stays null when opening fails, which makes that close do nothing.
        val conn = AtomicReference<GameConnection?>()
        try {
            // A token already carried by the hello wins; the session token is fetched only when it
            // is null.
            val t = hello.authToken ?: AuthSession.idToken()
            // The websocket flag is derived from the scheme, so both "ws" and "wss" URLs count as
            // websocket sessions.
            val h = hello.copy(authToken = t, websocket = url.startsWith("ws"))
            // An injected connector is tried first; if there is none or it yields no
            // connection, the real transport is opened.
            val c = client.connector?.invoke(h, scope) ?: openGameConnection(client.httpClient, url, h, scope)
            // The connection is stored at once, so every later exit, including the superseded
            // return, also hands it to the closer in finally.
            conn.set(c)
            // A reconnect launched while this open was in flight supersedes this
            // connection: drop it instead of binding it and pumping it.
            if (epoch != client.connectGeneration) {
                // Close failures are swallowed because the superseded connection is being
                // abandoned and nothing here can report them.
                runCatching { c.close() }
                // Returning still runs finally, where the epoch checks fail and only the
                // held-connection close happens.
                return
            }
            client.session = c
            // One decoder per session.
            val decoder = SnapshotDecoder()
            // A websocket session also opens the fast lane here; its datagrams are
            // buffered, dropping the oldest when full, and consumed by the pump.
            val dgrams = Channel<ByteArray>(
                64,
                BufferOverflow.DROP_OLDEST,
            )
            // with(client) brings NetClient's member extension openFastLane into scope for this
            // CoroutineScope.
            if (url.startsWith("ws")) with(client) { scope.openFastLane(c, dgrams, epoch) }
            // Input for this session goes out through an outbox bound to the current connection;
            // recently sent input is kept per session.
            val sentLog = ArrayDeque<ClientInput>()
            // The outbox captures this epoch and connection, so input sent after a reconnect is
            // routed by the newer outbox instead.
            client.inputOutbox = InputOutbox(scope, NetClientInputSender(client, sentLog, decoder, epoch, c))
            // The catch blocks are reached only when the pump ends by throwing; a normal return
            // goes straight to finally.
            client.pump(c, epoch, decoder, dgrams) // suspends for the life of the session
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the job ends as cancelled; the finally block still
            // tears the session down.
            throw e
        } catch (e: ClosedReceiveChannelException) {
            // The inbound stream closed: report the connection as lost unless a
            // disconnect was already reported.
            if (epoch == client.connectGeneration && client._state.value !is NetState.Disconnected)
                // The Disconnected check keeps a message already set elsewhere, such as the input
                // sender's interruption notice, from being overwritten.
                client._state.value = NetState.Disconnected("connection closed")
        } catch (e: Exception) {
            // A failure with no message is reported as "connection failed"; failures from a
            // superseded session leave the state alone.
            if (epoch == client.connectGeneration) client._state.value = NetState.Disconnected(e.message ?: "connection failed")
        } finally {
            // Release the connection without being cancelled, and drop the session state only
            // if this session is still the current one.
            if (epoch == client.connectGeneration) client.closeFastLane()
            // The teardown runs under NonCancellable so the connection is still closed when this
            // job was cancelled; otherwise the suspending close would abort and leak it.
            withContext(NonCancellable, HeldConnectionCloser(conn))
            // Only the session that still owns the client may clear it: a newer connect bumps the
            // generation and installs its own session and outbox, which must survive this
            // teardown.
            if (epoch == client.connectGeneration && client.session == conn.get()) {
                client.inputOutbox?.close(); client.inputOutbox = null
                client.session = null
            }
        }
    }
}
