package io.rennetec.audio

import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.GameFeedbackEvent
import io.rennetec.game.GameSnapshot
import io.rennetec.game.PickupKind
import kotlin.math.sqrt

/**
 * Short-lived one-shot feedback extracted from the local snapshot's event feed.
 *
 * Projectile fire is inferred only from events owned by the local kart, while impact/collision
 * events provide their own trigger.
 */
internal class LocalCombatCues(private val weaponSounds: Boolean = false) {
    /**
     * Ids of events present in the previous snapshot; an id that stays in the feed across
     * snapshots triggers only once.
     */
    private var seen = HashSet<Int>()
    /**
     * Scratch set reused each call and swapped with seen afterwards, so no set is allocated per
     * snapshot.
     */
    private var current = HashSet<Int>()
    private var previousTick = -1L
    private var nextCueAt = Float.NEGATIVE_INFINITY
    /** Gain for the cue most recently returned by [sample]; 1 for non-blast cues. */
    var gain: Float = 1f
        private set

    fun sample(snapshot: GameSnapshot, enabled: Boolean): SoundId? {
        // A tick moving backwards means a restart or a new session, so old ids and the cooldown
        // are dropped before this snapshot is read.
        if (snapshot.simulationTick < previousTick) reset()
        previousTick = snapshot.simulationTick

        var shot: SoundId? = null
        var loss: SoundId? = null
        var collision = false
        // Knockout blasts are heard relative to the local kart's position. The loudest eligible blast wins.
        var blast: SoundId? = null
        var blastGain = 0f
        current.clear()
        snapshot.events.forEach { event ->
            current += event.id
            // Trigger only on newly arrived event ids rather than by array position.
            if (event.id !in seen) {
                if (weaponSounds) {
                    blastSound(event)?.let { sound ->
                        val eventGain = blastGain(event, sound, snapshot)
                        // On a tie, a nuke blast outranks another blast.
                        if (eventGain > blastGain ||
                            (eventGain == blastGain && eventGain > 0f && sound == SoundId.NukeBlast)
                        ) {
                            blast = sound
                            blastGain = eventGain
                        }
                    }
                }
                // Several new events of one kind in a single snapshot collapse into one cue; later
                // events overwrite shot and loss.
                if (event.kartId == snapshot.localKartId) when (event.kind) {
                    FeedbackEventKind.MuzzleFlash ->
                        shot = if (weaponSounds) weaponSound(event.pickupKind) else SoundId.Fire
                    FeedbackEventKind.MineDropped ->
                        shot = if (weaponSounds) SoundId.MineDrop else SoundId.Fire
                    FeedbackEventKind.Bash, FeedbackEventKind.ShieldUp ->
                        shot = if (weaponSounds) SoundId.Ability else SoundId.Fire
                    FeedbackEventKind.KartHit, FeedbackEventKind.KartImpact, FeedbackEventKind.Knockout ->
                        collision = true
                    FeedbackEventKind.PickupCollected ->
                        if (weaponSounds && loss == null) loss = SoundId.Pickup
                    else -> Unit
                }
                // Splash and impact events of weapons fired by the local kart, wherever they land.
                if (
                    weaponSounds &&
                    event.sourceKartId == snapshot.localKartId
                ) when (event.kind) {
                    FeedbackEventKind.ProjectileImpact ->
                        if (event.pickupKind in explosiveWeapons) loss = SoundId.Explosion
                    FeedbackEventKind.MineExplosion, FeedbackEventKind.LobSplash ->
                        loss = SoundId.Explosion
                    else -> Unit
                }
            }
        }
        // Swapping keeps seen equal to exactly the ids in this feed, so ids that left the feed are
        // forgotten.
        val retained = seen
        seen = current
        current = retained

        // A qualifying blast ignores the 0.12 s cooldown and pre-empts hit, shot and secondary
        // cues from the same snapshot.
        if (blast != null && blastGain >= MIN_BLAST_GAIN) {
            // When disabled, the blast is consumed without playing anything.
            if (!enabled) return null
            nextCueAt = snapshot.matchTimeSec + 0.12f
            gain = blastGain
            return blast
        }
        // Cues are spaced at least 0.12 s apart; a hit beats a shot, which beats a secondary cue.
        val sound = if (collision) SoundId.Hit else (shot ?: loss)
        // Cues that fall inside the cooldown or arrive while disabled are dropped, not queued,
        // since their ids are already in seen.
        if (!enabled || snapshot.matchTimeSec < nextCueAt || sound == null) return null
        nextCueAt = snapshot.matchTimeSec + 0.12f
        gain = 1f
        return sound
    }

    fun reset() {
        seen.clear()
        current.clear()
        previousTick = -1L
        nextCueAt = Float.NEGATIVE_INFINITY
        gain = 1f
    }

    /** Blast loudness: full when the local kart is involved, otherwise fading with distance from it. */
    private fun blastGain(event: GameFeedbackEvent, sound: SoundId, snapshot: GameSnapshot): Float {
        val localId = snapshot.localKartId
        // The kart knocked out or the one that fired hears the blast at full gain whatever the
        // distance.
        if (event.kartId == localId || event.sourceKartId == localId) return 1f
        // Without the local kart in the snapshot there is no listener, so distant blasts are
        // silent.
        val listener = snapshot.karts.firstOrNull { it.id == localId } ?: return 0f
        val dx = event.position.x - listener.position.x
        val dy = event.position.y - listener.position.y
        val distance = sqrt(dx * dx + dy * dy)
        // A non-finite distance (e.g. a sentinel position) is silent.
        if (!distance.isFinite()) return 0f
        // Example: 425 units from a torpedo blast with range 850 gives closeness 0.5 and gain 0.85
        // × 0.5 × √0.5 ≈ 0.30; past about 620 units the gain falls below 0.10 and nothing plays.
        val closeness = (1f - distance / hearingRange(sound)).coerceAtLeast(0f)
        return DISTANT_BLAST_GAIN * closeness * sqrt(closeness)
    }

    companion object {
        /** Below this, the blast is too faint to be played. */
        private const val MIN_BLAST_GAIN = 0.10f

        /** Relative perceived volume of a non-local blast beside directly involved audio. */
        private const val DISTANT_BLAST_GAIN = 0.85f

        // Weapons whose projectile impact sounds as an explosion.
        private val explosiveWeapons = setOf(
            PickupKind.Torpedo,
            PickupKind.Maelstrom,
            PickupKind.Broadside,
            PickupKind.DepthCharge,
        )

        /**
         * Exhaustive over PickupKind, so adding a kind fails to compile until it is given a sound.
         */
        fun weaponSound(kind: PickupKind?): SoundId = when (kind) {
            PickupKind.DeckGun, PickupKind.Surge, null ->
                SoundId.Fire
            PickupKind.Torpedo -> SoundId.TorpedoLaunch
            PickupKind.Maelstrom, PickupKind.Broadside, PickupKind.DepthCharge ->
                SoundId.HeavyLaunch
            PickupKind.NetGun -> SoundId.NetLaunch
            PickupKind.SeaMine, PickupKind.DecoyBuoy ->
                SoundId.MineDrop
            PickupKind.Ironclad, PickupKind.Cutlass -> SoundId.Ability
        }

        fun blastSound(event: GameFeedbackEvent): SoundId? =
            if (event.kind != FeedbackEventKind.Knockout) null
            else when (event.pickupKind) {
                PickupKind.Torpedo -> SoundId.RocketBlast
                PickupKind.Maelstrom -> SoundId.NukeBlast
                else -> null
            }

        /** Distance at which a blast fades to silence. */
        fun hearingRange(sound: SoundId): Float =
            if (sound == SoundId.NukeBlast) 1500f else 850f
    }
}
