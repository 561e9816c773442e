/*
 * Builds the sound bytes once in load. Each effect then plays on a new Java Sound clip, while the
 * engine sound loops on its own clip outside the voice pool. The voice deque limits how many
 * effects play at once. The silent flag, set by the first failed open, makes every later play and
 * engine start return early. Calls made before load find no bytes and do nothing.
 */
package io.rennetec.audio

import java.io.ByteArrayInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.FloatControl
import javax.sound.sampled.LineUnavailableException
import kotlin.math.log10

internal const val MAX_SIMULTANEOUS_VOICES: Int = 4

/**
 * Plays the synthesized sounds through Java Sound (javax.sound.sampled), one [Clip] per voice.
 * Where no sound device exists, opening a clip fails once and the mixer stays silent from then on.
 */
internal class JavaSoundMixer : DesktopMixer {
	private var sounds: Map<SoundId, ByteArray> = emptyMap()
	private var engineSound: ByteArray? = null
	private val voices = ArrayDeque<Clip>()
	private var engine: Clip? = null
	private var silent = false

	override fun load() {
		sounds = AudioSynth.combatEffects()
		engineSound = AudioSynth.engineLoop()
	}

	override fun play(id: SoundId, volume: Float) {
		val bytes = sounds[id] ?: return
		// Finished voices are released first; past the limit the oldest voice is cut.
		voices.removeAll { clip -> (!clip.isRunning).also { done -> if (done) clip.close() } }
		// With a limit of 4 and four voices still running, the oldest voice is closed, so the new
		// clip becomes the fourth.
		while (voices.size >= MAX_SIMULTANEOUS_VOICES) voices.removeFirst().close()
		val clip = open(bytes, volume) ?: return
		clip.start()
		voices.addLast(clip)
	}

	override fun stop() {
		voices.forEach(Clip::close)
		voices.clear()
		setEngineEnabled(false)
	}

	override fun setEngineEnabled(enabled: Boolean) {
		if (!enabled) {
			engine?.close()
			engine = null
			return
		}
		// Enabling twice keeps the existing looping clip instead of opening a second one.
		if (engine != null) return
		val bytes = engineSound ?: return
		engine = open(bytes, AudioSynth.ENGINE_VOLUME)?.apply { loop(Clip.LOOP_CONTINUOUSLY) }
	}

	private fun open(bytes: ByteArray, volume: Float): Clip? {
		if (silent) return null
		return try {
			AudioSystem.getClip().apply {
				open(AudioSystem.getAudioInputStream(ByteArrayInputStream(bytes)))
				if (isControlSupported(FloatControl.Type.MASTER_GAIN)) {
					val gain = getControl(FloatControl.Type.MASTER_GAIN) as FloatControl
					// Linear volume becomes decibels: 0.5 gives about -6.02 dB and 1.0 gives 0 dB.
					// A volume of 0 is first raised to 0.0001, giving -80 dB, and then clamped to
					// the line's range.
					gain.value = (20f * log10(volume.coerceAtLeast(0.0001f))).coerceIn(gain.minimum, gain.maximum)
				}
			}
		} catch (e: LineUnavailableException) {
			mute(e)
		} catch (e: IllegalArgumentException) {
			mute(e)
		}
	}

	private fun mute(cause: Exception): Clip? {
		silent = true
		System.err.println("[audio] No sound device, sound stays off: ${cause.message}")
		return null
	}
}
