package io.rennetec.editor

/**
 * One placed object in an arena. The single-instance pieces ([Plaza], [Pier],
 * [Bridge], [Helipad]) carry no fields; every other kind is identified by its
 * index within its own kind.
 */
sealed interface ArenaItem {

    /**
     * Single-instance pieces are data objects, so equality is identity and toString prints the
     * bare name.
     */
    data object Plaza : ArenaItem

    data object Pier : ArenaItem

    data object Bridge : ArenaItem

    data object Helipad : ArenaItem

    /**
     * Data class equality includes the type, so Pod(0) and Pit(0) stay distinct even with the same
     * index.
     */
    data class Pod(val index: Int) : ArenaItem

    data class Pit(val index: Int) : ArenaItem

    data class Boost(val index: Int) : ArenaItem

    data class Spawn(val index: Int) : ArenaItem

    data class Respawn(val index: Int) : ArenaItem

    data class Crate(val index: Int) : ArenaItem

    data class Ramp(val index: Int) : ArenaItem

    data class Whirlpool(val index: Int) : ArenaItem

    data class Current(val index: Int) : ArenaItem

    data class Geyser(val index: Int) : ArenaItem

    data class Shallow(val index: Int) : ArenaItem
}
