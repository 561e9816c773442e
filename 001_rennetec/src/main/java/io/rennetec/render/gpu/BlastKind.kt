package io.rennetec.render.gpu

import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.GameFeedbackEvent
import io.rennetec.game.PickupKind

/**
 * The blast cinematics. A knockout picks its blast from the weapon that
 * caused it: a Torpedo is a rocket blast, a Maelstrom is the nuke.
 */
enum class BlastKind(
    /** Age at which the blast is complete. */
    val durationSec: Float,
    /** Scale applied to the whole blast. */
    val size: Float,
) {
    /**
     * Rocket and NukeHull share a 2.9 s duration, so their wreck effects end at the same times.
     */
    Rocket(durationSec = 2.9f, size = 1f),
    Nuke(durationSec = 3.9f, size = 1.4f),

    /** A shorter, smaller variant of the nuke. */
    NukeHull(durationSec = 2.9f, size = 1.2f);

    companion object {
        /** The blast for [event], or null when it has none. Only a
         * [FeedbackEventKind.Knockout] by a Torpedo or Maelstrom gets one. */
        fun of(event: GameFeedbackEvent): BlastKind? {
            // Any event other than a knockout gets no blast, whatever its pickup.
            if (event.kind != FeedbackEventKind.Knockout) return null
            return when (event.pickupKind) {
                PickupKind.Torpedo -> Rocket
                PickupKind.Maelstrom -> Nuke
                else -> null
            }
        }
    }
}
