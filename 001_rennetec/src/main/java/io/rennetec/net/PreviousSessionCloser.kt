/*
 * Wraps the closing of an older GameConnection as a suspend callback, so the close can be launched
 * as a coroutine of its own.
 */
package io.rennetec.net

import kotlinx.coroutines.CoroutineScope

/**
 * Closes the connection that is being replaced by a fresh one. Best-effort; a failed close is ignored.
 */
internal class PreviousSessionCloser(private val previousSession: GameConnection) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument is unused; any exception from close is swallowed rather than
        // propagated.
        runCatching { previousSession.close() }
    }
}
