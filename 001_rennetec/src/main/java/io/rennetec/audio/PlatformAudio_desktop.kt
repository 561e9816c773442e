package io.rennetec.audio

/**
 * Upper bound on sounds playing at the same time.
 */
private const val MAX_SIMULTANEOUS_VOICES: Int = 4
