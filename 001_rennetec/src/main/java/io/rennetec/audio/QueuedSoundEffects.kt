/*
 * Holds the mixer's four operations as lambdas and turns each public call into a task on a
 * single-thread executor, so tasks run one at a time in the order they were submitted. The flag
 * loaded is read and written only on that worker thread.
 */
package io.rennetec.audio

import java.util.concurrent.Executors

/**
 * Runs every mixer call on one daemon worker thread, in order, so the game thread never waits on
 * the sound device; a failing call is logged and dropped. The sounds load once, before the first
 * call that needs them.
 */
internal class QueuedSoundEffects(
	load: () -> Unit,
	play: (SoundId, Float) -> Unit,
	stop: () -> Unit,
	setEngine: (Boolean) -> Unit,
) {
	private val loadSounds = load
	private val playSound = play
	private val stopAll = stop
	private val engine = setEngine
	private var loaded = false
	private val worker = Executors.newSingleThreadExecutor { task ->
		Thread(task, "sound-effects").apply { isDaemon = true }
	}

	fun prepare() = submit { ensureLoaded() }

	fun play(id: SoundId, volume: Float) = submit {
		ensureLoaded()
		playSound(id, volume)
	}

	fun setEngine(enabled: Boolean) = submit {
		ensureLoaded()
		engine(enabled)
	}

	/**
	 * stop does not call ensureLoaded, so stopping before anything has played does not load the
	 * sounds.
	 */
	fun stop() = submit { stopAll() }

	private fun ensureLoaded() {
		if (loaded) return
		// The flag is set before loading, so if the load throws, submit logs the error and later
		// calls do not load again.
		loaded = true
		loadSounds()
	}

	private fun submit(task: () -> Unit) {
		worker.execute {
			try {
				task()
			} catch (e: Throwable) {
				System.err.println("[audio] ${e.message ?: e}")
			}
		}
	}
}
