/*
 * A suspend action on a scope that closes the connection it was built with; the scope goes unused.
 */
package io.rennetec.net

import kotlinx.coroutines.CoroutineScope

internal class DisconnectedSocketCloser(private val socket: GameConnection?) : suspend (CoroutineScope) -> Unit {
    /**
     * A null socket does nothing; a failing close is silently ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) { runCatching { socket?.close() } }
}
