package io.rennetec.authority

import io.rennetec.boats.Boat

object BotNames {
    /** Bot name pool to pick from by seat. */
    private val NAMES = listOf("Bosun", "Corsair", "Marlin", "Tempest", "Kraken", "Rigger")

    /**
     * Wraps by modulo, so seat 7 reuses "Corsair"; a negative seat throws.
     */
    fun nameFor(seat: Int): String = NAMES[seat % NAMES.size]

    /**
     * Boat choice is left wholly to Boat.
     */
    fun boatsFor(seatCount: Int, humanBoatIds: List<String>): List<String> =
        Boat.seatBoatIds(seatCount, humanBoatIds)
}
