/*
 * Handles one text message that arrived on a phone's fast lane as a suspend callback. Only
 * messages that parse and have the type "in" reach that phone's accept method.
 */
package io.rennetec.net

import kotlinx.coroutines.CoroutineScope

internal class PhoneLaneMessageHandler(
    private val text: String,
    private val phone: PhonePadHost.Phone,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Unparsable text and messages whose type is not "in" are dropped without error.
        with(PhonePadProtocol) {
            parse(text)
                ?.takeIf { it.type() == "in" }
                ?.let { phone.accept(it) }
        }
    }
}
