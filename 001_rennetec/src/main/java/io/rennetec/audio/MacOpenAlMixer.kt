/*
 * Loads OpenAL through JNA, copies each synthesized sound into its own buffer, and plays one-shot
 * sounds through a fixed ring of sources, with one more source looping the engine sound. load must
 * run first, because play, stop and setEngineEnabled do nothing until load stores the library
 * handle in al. None of the fields have locking of their own.
 */
package io.rennetec.audio

import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference

/**
 * Plays the synthesized sounds through the macOS OpenAL framework: one buffer per sound, a pool of
 * [VOICES] one-shot sources and one looping engine source. Used on macOS only.
 */
internal class MacOpenAlMixer : DesktopMixer {
	private var al: MacOpenAl? = null
	/**
	 * Maps each sound to its OpenAL buffer name; play skips a sound that has no entry here.
	 */
	private val buffers = HashMap<SoundId, Int>()
	private var engineBuffer = 0
	private var voices = IntArray(0)
	private var engineSource = 0
	/**
	 * Index into voices of the source that play takes next; it wraps at voices.size.
	 */
	private var nextVoice = 0

	/** True once the device, context, buffers and sources are ready. */
	var available = false
		private set

	/** True while any source is playing. */
	val hasPlayingVoice: Boolean
		get() {
			val al = al ?: return false
			val state = IntByReference()
			// The engine source is added last, so a running engine loop also counts as playing;
			// one IntByReference is reused for every query.
			return (voices + engineSource).any { source ->
				al.alGetSourcei(source, AL_SOURCE_STATE, state)
				state.value == AL_PLAYING
			}
		}

	override fun load() {
		// If an earlier call failed, available is still false, so the whole setup runs again.
		if (available) return
		val al = runCatching { Native.load(FRAMEWORK, MacOpenAl::class.java) }
			.onFailure { System.err.println("[audio] OpenAL is not available: ${it.message}") }
			.getOrNull() ?: return
		val device = al.alcOpenDevice(null) ?: return
		val context = al.alcCreateContext(device, null) ?: return
		// The context must be current before buffers and sources are generated, because OpenAL
		// calls act on the current context.
		al.alcMakeContextCurrent(context)
		AudioSynth.combatEffects().forEach { (id, wav) -> buffers[id] = buffer(al, wav) }
		engineBuffer = buffer(al, AudioSynth.engineLoop())
		voices = IntArray(VOICES) { source(al) }
		engineSource = source(al)
		al.alSourcei(engineSource, AL_BUFFER, engineBuffer)
		al.alSourcei(engineSource, AL_LOOPING, 1)
		al.alSourcef(engineSource, AL_GAIN, AudioSynth.ENGINE_VOLUME)
		// al is stored only after every buffer and source exists, so play, stop and
		// setEngineEnabled never act on a half-built mixer.
		this.al = al
		available = al.alGetError() == AL_NO_ERROR
	}

	override fun play(id: SoundId, volume: Float) {
		val al = al ?: return
		val buffer = buffers[id] ?: return
		// Voices are reused round-robin, so past the limit the oldest one is cut.
		val source = voices[nextVoice]
		// For example, with four voices the index runs 0, 1, 2, 3, 0, so the fifth play takes
		// voice 0 again.
		nextVoice = (nextVoice + 1) % voices.size
		// The source is stopped first, so its buffer can be replaced even while it is still
		// playing.
		al.alSourceStop(source)
		al.alSourcei(source, AL_BUFFER, buffer)
		al.alSourcef(source, AL_GAIN, volume)
		al.alSourcePlay(source)
	}

	override fun stop() {
		val al = al ?: return
		voices.forEach(al::alSourceStop)
		al.alSourceStop(engineSource)
	}

	override fun setEngineEnabled(enabled: Boolean) {
		val al = al ?: return
		// Each enable calls alSourcePlay on the looping source, and each disable stops it.
		if (enabled) al.alSourcePlay(engineSource) else al.alSourceStop(engineSource)
	}

	private fun buffer(al: MacOpenAl, wav: ByteArray): Int {
		val id = IntByReference()
		al.alGenBuffers(1, id)
		// Drops the header so only sample bytes reach OpenAL; for example, a 44 144-byte file
		// leaves 44 100 bytes, which is 22 050 mono 16-bit samples.
		val pcm = wav.copyOfRange(Wav.HEADER_BYTES, wav.size)
		al.alBufferData(id.value, AL_FORMAT_MONO16, pcm, pcm.size, Wav.RATE)
		return id.value
	}

	private fun source(al: MacOpenAl): Int {
		val id = IntByReference()
		al.alGenSources(1, id)
		return id.value
	}

	private companion object {
		const val FRAMEWORK = "/System/Library/Frameworks/OpenAL.framework/OpenAL"
		const val VOICES = MAX_SIMULTANEOUS_VOICES
		const val AL_NO_ERROR = 0
		const val AL_LOOPING = 0x1007
		const val AL_BUFFER = 0x1009
		const val AL_GAIN = 0x100A
		const val AL_SOURCE_STATE = 0x1010
		const val AL_PLAYING = 0x1012
		const val AL_FORMAT_MONO16 = 0x1101
	}
}
