/*
 * A suspend callback that, once run, flags one phone's fast lane as closed by clearing its
 * laneOpen field.
 */
package io.rennetec.net

import kotlinx.coroutines.CoroutineScope

internal class PhoneLaneClosedMarker(
    private val phone: PhonePadHost.Phone,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Marks the phone's fast lane as unusable once it has closed.
        phone.laneOpen = false
    }
}
