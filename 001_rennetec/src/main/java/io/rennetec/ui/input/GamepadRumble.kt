package io.rennetec.ui.input

import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.GameFeedbackEvent
import io.rennetec.game.GameSnapshot
import io.rennetec.game.PickupKind
import io.rennetec.settings.GamepadTuning

import java.util.HashSet

/**
 * Snapshot-diff → haptic pulse. Maps (kind, me, source) of each new
 * [GameSnapshot.events] entry to a pulse, dedupes by event id, and throttles spam.
 * [emit] defaults to the platform gamepad call plus [DeviceHaptics].
 */
internal class GamepadRumble(
    /** Blast sink; when null, falls back to the default blast or a full-strength [emit]. */
    blast: ((nuke: Boolean) -> Unit)? = null,
    /** Pulse sink. */
    private val emit: (durationMs: Int, intensity: Float) -> Unit = DEFAULT_EMIT,
) {
    /**
     * The fallback blast routes through emit only when a custom emit is given, so test sinks still
     * see blasts at full strength.
     */
    private val blast: (nuke: Boolean) -> Unit = blast
        ?: if (emit === DEFAULT_EMIT) {
            // The default emit gets the default blast, which also drives DeviceHaptics.blast
            // instead of a plain pulse.
            DEFAULT_BLAST
        } else {
            { nuke: Boolean -> this.emit(if (nuke) NUKE_RUMBLE_MS else ROCKET_RUMBLE_MS, 1f) }
        }

    companion object {
        /** Minimum spacing between pulses, in match seconds. */
        const val MIN_SPACING_SEC = 0.08f

        /** Pulses at or above this priority bypass the spacing gate. */
        const val KNOCKOUT_PRIORITY = 90

        const val ROCKET_RUMBLE_MS = 600
        const val NUKE_RUMBLE_MS = 950

        private val DEFAULT_EMIT: (Int, Float) -> Unit = { dur, intensity ->
            PlatformGamepad.rumble(dur, intensity)
            DeviceHaptics.pulse(dur, intensity)
        }
        private val DEFAULT_BLAST: (Boolean) -> Unit = { nuke ->
            PlatformGamepad.rumble(if (nuke) NUKE_RUMBLE_MS else ROCKET_RUMBLE_MS, 1f)
            DeviceHaptics.blast(nuke)
        }

        /**
         * Blast tells: local knockout from a Torpedo / Maelstrom(nuke). Null for any
         * other (kind, pickup) — callers separately try [pulseFor].
         */
        fun blastKind(event: GameFeedbackEvent, local: Int?): Boolean? {
            if (local == null) return null
            // Only a knockout of the local kart counts as a blast; a knockout dealt by the local
            // kart goes through pulseFor.
            if (event.kind != FeedbackEventKind.Knockout || event.kartId != local) return null
            return when (event.pickupKind) {
                PickupKind.Maelstrom -> true
                PickupKind.Torpedo -> false
                else -> null
            }
        }

        /** Pulse for events involving the local kart; null otherwise. */
        fun pulseFor(event: GameFeedbackEvent, local: Int?): HapticPulse? {
            if (local == null) return null
            val mine = event.kartId == local
            val byMe = event.sourceKartId == local
            return when (event.kind) {
                FeedbackEventKind.Knockout -> when {
                    // Being knocked out ranks above knocking someone out, and both reach
                    // KNOCKOUT_PRIORITY, so both skip the spacing gate.
                    mine -> HapticPulse(260, 1f, KNOCKOUT_PRIORITY + 10)
                    byMe -> HapticPulse(120, 0.85f, KNOCKOUT_PRIORITY)
                    else -> null
                }
                FeedbackEventKind.Swallowed -> if (mine) HapticPulse(300, 1f, KNOCKOUT_PRIORITY + 10) else null
                FeedbackEventKind.GeyserErupt -> if (mine) HapticPulse(150, 0.8f, 70) else null
                FeedbackEventKind.KartHit -> if (mine) HapticPulse(60, 0.7f, 60) else null
                FeedbackEventKind.KartImpact ->
                    if (mine) HapticPulse(45, (0.35f + 0.4f * event.amount).coerceIn(0.35f, 0.75f), 50) else null
                FeedbackEventKind.KartLanded ->
                    if (mine && event.amount > 0.25f) {
                        HapticPulse(40, (0.3f + 0.5f * event.amount).coerceIn(0.3f, 0.8f), 40)
                    } else null
                FeedbackEventKind.NetFoul -> if (mine) HapticPulse(90, 0.6f, 45) else null
                FeedbackEventKind.MineExplosion, FeedbackEventKind.LobSplash ->
                    if (byMe) HapticPulse(35, 0.45f, 30) else null
                FeedbackEventKind.DriftBoost -> if (mine) HapticPulse(45, 0.45f, 25) else null
                FeedbackEventKind.RampLaunch -> if (mine) HapticPulse(30, 0.35f, 22) else null
                FeedbackEventKind.MuzzleFlash, FeedbackEventKind.MineDropped,
                FeedbackEventKind.Bash, FeedbackEventKind.ShieldUp ->
                    if (mine) HapticPulse(25, 0.3f, 20) else null
                FeedbackEventKind.PickupCollected -> if (mine) HapticPulse(20, 0.25f, 10) else null
                else -> null
            }
        }
    }

    private var seen = HashSet<Int>()
    private var current = HashSet<Int>()
    private var previousTick = -1L
    /** Earliest match time at which a low-priority pulse may fire. */
    private var nextPulseAt = Float.NEGATIVE_INFINITY

    /**
     * Diff [snapshot.events] against ids already seen; map each new event to a pulse.
     * A simulation tick going backwards resets history. With [enabled] false or rumble
     * disabled, ids are consumed without pulsing.
     */
    fun onSnapshot(snapshot: GameSnapshot, enabled: Boolean = true) {
        // A tick lower than the last one means a new or rewound match, so old ids and the spacing
        // deadline are cleared.
        if (snapshot.simulationTick < previousTick) reset()
        previousTick = snapshot.simulationTick

        var strongest: HapticPulse? = null
        var blastNuke: Boolean? = null
        current.clear()
        for (event in snapshot.events) {
            current.add(event.id)
            if (event.id in seen) continue
            // If one frame holds both a nuke and a torpedo knockout, the nuke wins.
            blastKind(event, snapshot.localKartId)?.let { blastNuke = (blastNuke == true) || it }
            val pulse = pulseFor(event, snapshot.localKartId) ?: continue
            // Only the strongest new event is pulsed. When priorities tie, the first one in list
            // order is kept.
            if (strongest == null || pulse.priority > strongest.priority) strongest = pulse
        }
        // Seen now holds only the ids in this snapshot, so an id that drops out and comes back
        // later is treated as new again.
        val tmp = seen; seen = current; current = tmp // recycle HashSet storage

        blastNuke?.let { nuke ->
            if (enabled && GamepadTuning.current.gamepadRumbleEnabled) {
                nextPulseAt = snapshot.matchTimeSec + MIN_SPACING_SEC
                blast(nuke)
            }
            // The return happens even when rumble is off, so a suppressed blast also suppresses
            // this frame's pulse.
            return  // a blast replaces any pulse this frame
        }
        val pick = strongest ?: return
        // Ids were already recorded above, so events that arrive while rumble is disabled never
        // pulse later.
        if (!enabled || !GamepadTuning.current.gamepadRumbleEnabled) return
        // Priority >= KNOCKOUT_PRIORITY bypasses the spacing gate.
        if (snapshot.matchTimeSec < nextPulseAt && pick.priority < KNOCKOUT_PRIORITY) return
        nextPulseAt = snapshot.matchTimeSec + MIN_SPACING_SEC
        emit(pick.durationMs, pick.intensity)
    }

    /** Drop all history. */
    fun reset() {
        seen.clear()
        current.clear()
        previousTick = -1L
        nextPulseAt = Float.NEGATIVE_INFINITY
    }
}
