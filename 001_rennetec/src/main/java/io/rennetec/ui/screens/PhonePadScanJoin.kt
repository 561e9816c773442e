/*
 * Builds the coroutine block that turns scanned, typed or pasted text into a party code and joins
 * with it, or puts an error message in scanError when the text holds no code.
 */
package io.rennetec.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import io.rennetec.net.PhonePadClient
import io.rennetec.net.PhonePadProtocol
import io.rennetec.settings.PlayerPreferences

import kotlinx.coroutines.CoroutineScope

internal fun PhonePadScanJoin(
    text: String?,
    scanError: MutableState<String?>,
    code: MutableState<String>,
    scope: CoroutineScope,
    preferences: PlayerPreferences,
    client: MutableState<PhonePadClient?>,
    latestPreferences: State<PlayerPreferences>,
): suspend CoroutineScope.() -> Unit = {
    if (text != null) {
        val scanned = PhonePadProtocol.codeFromScan(text)
        if (scanned == null) {
            scanError.value = "That QR code isn't a Boat Brawl party."
        } else {
            // The parsed code is stored first because join reads code.value, not scanned, when it
            // opens the client.
            code.value = scanned
            join(scope, preferences, code, scanError, client, latestPreferences)
        }
    }
}
