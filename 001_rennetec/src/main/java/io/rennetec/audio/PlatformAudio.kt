/*
 * Chooses one desktop mixer when the object first initializes: MacOpenAlMixer when os.name
 * contains "mac" in any case, otherwise JavaSoundMixer. Every public call goes through a
 * QueuedSoundEffects worker bound to that mixer's four methods.
 */
package io.rennetec.audio

/** Desktop audio facade that picks an audio backend for the current operating system. */
object PlatformAudio {
    private val mixer: DesktopMixer =
        if (System.getProperty("os.name").contains("mac", ignoreCase = true)) {
            MacOpenAlMixer()
        } else {
            JavaSoundMixer()
        }
    private val worker = QueuedSoundEffects(
        load = mixer::load,
        play = mixer::play,
        stop = mixer::stop,
        setEngine = mixer::setEngineEnabled,
    )

    fun prepare() = worker.prepare()

    fun play(id: SoundId, volume: Float) = worker.play(id, volume)

    fun setEngineEnabled(enabled: Boolean) = worker.setEngine(enabled)

    fun stop() = worker.stop()
}
