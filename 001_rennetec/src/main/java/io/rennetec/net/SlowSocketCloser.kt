/*
 * Closes one GameConnection as a suspend callback, running the close as a runCatching extension on
 * the given scope.
 */
package io.rennetec.net

import kotlinx.coroutines.CoroutineScope

internal class SlowSocketCloser(
    private val socket: GameConnection
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Close failures are discarded, so this call never throws from closing.
        scope.runCatching { socket.close() }
    }
}
