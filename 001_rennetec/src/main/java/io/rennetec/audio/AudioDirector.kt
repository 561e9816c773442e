/*
 * Turns game snapshots into frame audio. Lifecycle, effects and mute settings combine into one
 * enable gate. An engine loop is toggled with speed hysteresis, and at most one cue plays per
 * snapshot at a fixed gain for its kind. Setters act only on real changes, and any switch into a
 * silent state calls silence, which clears the engine flag and stops the backend.
 */
package io.rennetec.audio

import io.rennetec.game.GameSnapshot
import io.rennetec.game.Kart
import kotlin.math.sqrt

/**
 * Turns each [GameSnapshot] into at most one volume-graded cue.
 *
 * Policy (mute/active gates and volumes) lives here, while [LocalCombatCues]
 * picks the cue. The audio backends are injected; by default they delegate to
 * [PlatformAudio].
 */
class AudioDirector(
	private val play: (SoundId, Float) -> Unit = PlatformAudio::play,
	private val prepareAudio: () -> Unit = PlatformAudio::prepare,
	private val stopAudio: () -> Unit = PlatformAudio::stop,
	private val engineAudio: (Boolean) -> Unit = PlatformAudio::setEngineEnabled,
) {
	private val cues = LocalCombatCues(true)

	private var sfxEnabled = true

	private var muted = false

	private var active = true

	private var engineEnabled = false

	/** Sound-effects setting; disabling effects stops the loop too. */
	fun setSfxEnabled(value: Boolean) {
		// Repeating the same value returns early, so stopAudio is not called again.
		if (sfxEnabled == value) return
		sfxEnabled = value
		if (!value) silence()
	}

	/** User-facing mute setting. */
	fun setMuted(value: Boolean) {
		if (muted == value) return
		muted = value
		if (value) silence()
	}

	/** App lifecycle gate; inactive states should not keep audio running. */
	fun setActive(value: Boolean) {
		if (active == value) return
		active = value
		if (!value) silence()
	}

	fun prepare() = prepareAudio()

	fun stop() {
		// Marking inactive makes later snapshots fail the enable gate until setActive(true) is
		// called.
		active = false
		silence()
	}

	private fun silence() {
		engineEnabled = false
		stopAudio()
	}

	fun onSnapshot(snapshot: GameSnapshot) {
		// A finished match or any setting turned off makes this false; the flag still goes to the
		// cue sampler.
		val enabled = active && sfxEnabled && !muted && !snapshot.matchOver
		val local = snapshot.karts.firstOrNull { it.id == snapshot.localKartId }
		// Start looping the motor only once the boat is genuinely on the move and
		// stop once it settles, rather than droning whenever an avatar exists.
		val enginePlaying = engineEnabled
		// Hysteresis: starting needs speed above 24, stopping happens at or below 10, so a speed
		// of 15 keeps a running loop but never starts one.
		val engineThreshold = if (enginePlaying) 10f else 24f
		// While the switch constant is false this is always false, so the engine loop is never
		// started.
		val wantEngine = BOAT_ENGINE_AUDIO_ENABLED &&
			enabled && local != null && local.alive &&
			!local.airborne && sqrt(local.velocity.x * local.velocity.x + local.velocity.y * local.velocity.y) > engineThreshold
		// Only changes of state reach the engine backend.
		if (wantEngine != enginePlaying) {
			engineEnabled = wantEngine
			engineAudio(wantEngine)
		}
		// With no cue for this snapshot, nothing is played.
		val cue = cues.sample(snapshot, enabled) ?: return
		val gain = when (cue) {
			SoundId.Hit -> 0.45f
			SoundId.Pickup -> 0.22f
			SoundId.Explosion -> 0.38f
			// Blast gains scale with the sampler's gain; a gain of 0.5 gives 0.62 × 0.5 = 0.31.
			SoundId.RocketBlast -> 0.62f * cues.gain
			SoundId.NukeBlast -> 0.80f * cues.gain
			else -> 0.35f
		}
		play(cue, gain)
	}

	private companion object {
		/** Switch for the looping motor sound; off, so the engine loop never starts. */
		const val BOAT_ENGINE_AUDIO_ENABLED = false
	}
}
