/*
 * A suspend callback that, once run, flags one phone's fast lane as open by setting its laneOpen
 * field.
 */
package io.rennetec.net

import kotlinx.coroutines.CoroutineScope

internal class PhoneLaneOpenMarker(
    private val phone: PhonePadHost.Phone,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Marks the phone's fast lane as usable once it has opened.
        phone.laneOpen = true
    }
}
