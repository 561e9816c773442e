/*
 * A suspend block that closes the previous connection with the reason "replaced", so the close can
 * run in its own coroutine.
 */
package io.rennetec.authority

import kotlinx.coroutines.CoroutineScope

/**
 * Closes the connection a resumed seat replaced, so the old socket stops receiving room traffic.
 */
internal class ReplacedConnectionClose(
    private val previousConnection: SeatConnection,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Failures while closing the replaced connection are ignored.
        runCatching { previousConnection.close("replaced") }
    }
}
