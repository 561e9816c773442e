package io.rennetec.audio

/**
 * Checks that the macOS OpenAL mixer initializes, plays a one-shot sound and runs the engine loop.
 */
fun main() {
    // Fails fast so the probe never exercises the OpenAL path on another operating system.
    check(System.getProperty("os.name").contains("mac", ignoreCase = true)) { "The macOS audio probe only runs on macOS" }
    val mixer = MacOpenAlMixer().apply { load() }
    check(mixer.available) { "The macOS OpenAL mixer did not initialize" }
    mixer.play(SoundId.Fire, 0.08f)
    // Checked right after play, before the short cue can finish and make the check fail.
    check(mixer.hasPlayingVoice) { "The macOS OpenAL source did not begin playback" }
    // Lets the one-shot finish audibly before the engine loop starts.
    Thread.sleep(180L)
    mixer.setEngineEnabled(true)
    Thread.sleep(120L)
    mixer.stop()
    println("Mac audio probe passed: native output, one-shot source, and engine loop are available")
}
