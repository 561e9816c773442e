package io.rennetec.authority

/** Binds seats to a room and releases them again. */
interface SeatBindings {
    fun bind(seat: Seat, room: MatchRoom)

    fun unbind(seat: Seat)

    /**
     * Bindings that do nothing, for setups without seat tracking.
     */
    object None : SeatBindings {
        override fun bind(seat: Seat, room: MatchRoom) = Unit

        override fun unbind(seat: Seat) = Unit
    }
}
