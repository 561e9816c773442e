package io.rennetec.settings

/**
 * One slot of the four-button pad, identified by its [id].
 */
enum class TouchControlSlot(val id: String) {
    /**
     * Ids are the stable keys that fromId matches; renaming one stops earlier values from
     * resolving.
     */
    TurnLeft("tl"),
    TurnRight("tr"),
    BrakeLeft("bl"),
    BrakeRight("br"),
    Fire("fi");

    companion object {
        /** The slot with this [id], or null for an unknown one. */
        fun fromId(id: String): TouchControlSlot? = entries.firstOrNull { it.id == id }
    }
}
