package io.rennetec.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.rennetec.settings.GamepadTuning
import io.rennetec.ui.input.PadReading
import io.rennetec.ui.input.PlatformGamepad

/**
 * Local controllers: the native bus (`PlatformGamepad`) merged with paired
 * phone pads (via [phones]).
 */
object LocalPads {
    /** Hosted phone-pad lobby, or null when none is open. */
    var phones: PhonePadHost? by mutableStateOf(null)

    /** Local gamepads plus any paired phones, one list. */
    fun pollAll(): List<PadReading> {
        // Native pads come first, followed by phone readings.
        val local = PlatformGamepad.pollAll()
        val phone = phones?.readings() ?: emptyList()
        // Without phones the native list is returned as is, avoiding a copy.
        return if (phone.isEmpty()) local else local + phone
    }

    /** Rumbles one controller by id; paired phones only when rumble is enabled
     *  in the gamepad settings. */
    fun rumble(padId: String, durationMs: Int, intensity: Float) {
        // Ids with the "phone-" prefix go to the phone host; all others go to the native bus.
        if (padId.startsWith("phone-")) {
            if (GamepadTuning.current.gamepadRumbleEnabled) {
                // Nothing happens when no phone lobby is open.
                phones?.rumble(padId, durationMs, intensity)
            }
        } else {
            PlatformGamepad.rumble(padId, durationMs, intensity)
        }
    }
}
