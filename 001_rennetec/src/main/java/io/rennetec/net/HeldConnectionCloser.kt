/*
 * Closes whatever connection the shared holder contains at the moment it runs, so a connection
 * stored after construction is still closed; the scope argument goes unused.
 */
package io.rennetec.net

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class HeldConnectionCloser(
    private val socket: AtomicReference<GameConnection?>,
) : suspend (CoroutineScope) -> Result<Unit?> {
    /**
     * The socket is read when invoked; null yields success, and a close failure is returned inside
     * the Result.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Unit?> = runCatching { socket.get()?.close() }
}
