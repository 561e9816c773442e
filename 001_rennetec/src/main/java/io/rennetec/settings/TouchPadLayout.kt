/*
 * Holds where each touch control sits, as a position and scale per slot, and saves it to and loads
 * it from one text line. Every change, mirror, save and load passes each spot through sanitized().
 */
package io.rennetec.settings

data class TouchPadLayout(val spots: Map<TouchControlSlot, TouchControlSpot> = emptyMap()) {
    operator fun get(slot: TouchControlSlot): TouchControlSpot? = spots[slot]
    fun with(slot: TouchControlSlot, spot: TouchControlSpot): TouchPadLayout =
        copy(spots = spots + (slot to spot.sanitized()))
    fun sanitized(): TouchPadLayout = copy(spots = spots.mapValues { (_, spot) -> spot.sanitized() })

    /**
     * Swaps each left and right slot and flips x across the centre, so an x of 0.2 becomes 0.8.
     * Fire keeps its slot.
     */
    fun mirrored(): TouchPadLayout {
        val swapped = spots.mapKeys { (slot, _) ->
            when (slot) {
                TouchControlSlot.TurnLeft -> TouchControlSlot.TurnRight
                TouchControlSlot.TurnRight -> TouchControlSlot.TurnLeft
                TouchControlSlot.BrakeLeft -> TouchControlSlot.BrakeRight
                TouchControlSlot.BrakeRight -> TouchControlSlot.BrakeLeft
                TouchControlSlot.Fire -> slot
            }
        }.mapValues { (_, spot) ->
            spot.copy(x = 1f - spot.x)
        }
        return copy(spots = swapped).sanitized()
    }

    /**
     * Gives entries such as "id:0.2,0.7,1.0", joined by ';'.
     */
    fun encode(): String = sanitized().spots.entries.joinToString(";") { (slot, spot) ->
        "${slot.id}:${spot.x},${spot.y},${spot.scale}"
    }

    companion object {
        fun decode(raw: String?): TouchPadLayout {
            if (raw.isNullOrBlank()) return TouchPadLayout()
            return TouchPadLayout(raw.split(';').mapNotNull { entry ->
                val slot = TouchControlSlot.fromId(entry.substringBefore(':')) ?: return@mapNotNull null
                val values = entry.substringAfter(':', "").split(',').map { it.toFloatOrNull() }
                // Drops an entry with an unknown slot id, or without exactly three numbers. If a
                // slot repeats, toMap keeps its last entry.
                if (values.size != 3 || values.any { it == null }) return@mapNotNull null
                slot to TouchControlSpot(values[0]!!, values[1]!!, values[2]!!).sanitized()
            }.toMap())
        }
    }
}
