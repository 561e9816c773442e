/*
 * Carries one client input for a kart slot into a room's command channel.
 */
package io.rennetec.authority

import io.rennetec.net.ClientInput

sealed interface RoomCommand {
    data class Input(
        val seat: Int,
        val input: ClientInput,
        val connectionId: String = "",
    ) : RoomCommand
}
