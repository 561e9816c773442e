package io.rennetec.net

/** Tuning constants for the datagram lane. */
object FastLaneConfig {
    /**
     * Timeouts are in milliseconds and bound opening, gathering and peer silence.
     */
    const val CHANNEL_LABEL = "game"
    const val OPEN_TIMEOUT_MS = 6_000L
    const val GATHER_TIMEOUT_MS = 2_000L
    const val SILENCE_TIMEOUT_MS = 1_500L
    /**
     * Datagrams are capped at 16 KiB, that is 16384 bytes.
     */
    const val MAX_DATAGRAM_BYTES = 16 * 1024
}
