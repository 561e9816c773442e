package io.rennetec.game

import kotlinx.serialization.Serializable

/** Top-level phase of a match. */
@Serializable
enum class MatchPhase {
    /**
     * kotlinx serializes constants by name, so renaming one breaks stored data.
     */
    Countdown,

    Live,

    Overtime,

    Finished,
}
