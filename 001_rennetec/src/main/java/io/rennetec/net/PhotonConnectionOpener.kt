/*
 * Opens a Photon game connection and returns it only after its ready deferred has completed.
 * Callers therefore either get a connection that has finished setting up or an exception, and a
 * failed connection is never left open.
 */
package io.rennetec.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Builds a connection and waits for it to become ready; on any failure or timeout the connection
 * is closed before the error is rethrown.
 */
internal class PhotonConnectionOpener(
    private val allocation: PhotonAllocation,
    private val hello: ClientHello,
    private val scope: CoroutineScope,
) : suspend (CoroutineScope) -> PhotonGameConnection {
    override suspend fun invoke(coroutineScope: CoroutineScope): PhotonGameConnection {
        // The connection is given the constructor's scope; the coroutineScope argument of invoke
        // is never used.
        val connection = PhotonGameConnection(allocation, hello, scope)
        try {
            // Waits at most 25 seconds for readiness; a timeout surfaces as a cancellation
            // exception through the catch below.
            withTimeout(25_000L) { connection.ready.await() }
            // This line is reached only when ready completed normally; if ready completed
            // exceptionally, await throws into the catch.
            return connection
        } catch (error: Throwable) {
            // Close even when the caller was cancelled, then surface the original failure.
            withContext(NonCancellable) { connection.close() }
            throw error
        }
    }
}
