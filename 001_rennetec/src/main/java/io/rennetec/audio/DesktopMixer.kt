/*
 * Contract for a JVM desktop audio backend: load sounds, play at a volume, stop, toggle engine
 * loop.
 */
package io.rennetec.audio

/** Generated-audio backend for JVM desktop. */
internal interface DesktopMixer {
	fun load()
	fun play(id: SoundId, volume: Float)
	fun stop()
	/** Looping boat-motor bed. */
	fun setEngineEnabled(enabled: Boolean)
}
