package io.rennetec.net

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * Process-wide state of the JVM fast lane: one shared [PeerConnectionFactory]
 * and the [settings] used for every new peer.
 */
internal object JvmFastLane {
    /** Settings handed to each [JvmFastLanePeer] when it is created. */
    @Volatile
    var settings: JvmFastLaneSettings = JvmFastLaneSettings()

    /** The shared factory, built on first use. `null` when the lane is switched
     *  off via the system property or WebRTC could not be initialised. */
    private val factory: PeerConnectionFactory? by lazy {
        // The explicit kill switch.
        val disabled = System.getProperty(FASTLANE_PROPERTY)
            ?.lowercase() == "false"
        // Only "false", in any case, disables the lane; an absent or any other value leaves it on.
        if (disabled) null else runCatching {
            // Headless audio: no microphone or speaker device is used.
            PeerConnectionFactory(HeadlessAudioDeviceModule())
        }.getOrElse { cause ->
            System.err.println("[fastlane] WebRTC unavailable: $cause")
            // The lazy value caches this null, so a failed initialisation is never retried for the
            // life of the process.
            null
        }
    }

    /** Whether this JVM can host the fast lane. */
    val available: Boolean get() = factory != null

    /** Builds a new peer, or `null` when the lane is unavailable or peer
     *  construction failed. */
    fun create(): FastLanePeer? {
        val f = factory ?: return null
        // A failed peer does not disable the lane; the next call tries again with whatever
        // settings are current.
        return runCatching { JvmFastLanePeer(f, settings) }.getOrElse { cause ->
            System.err.println("[fastlane] could not create a peer: $cause")
            null
        }
    }

    /** Single daemon timer thread shared by all peers. */
    internal val timers: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "fastlane-timer").apply { isDaemon = true }
    }

    /** The system property the kill switch reads. */
    private const val FASTLANE_PROPERTY = "rennetec.fastlane"
}

/** Builds a fast-lane peer when the JVM can host one, null otherwise. */
internal fun createFastLanePeer(): FastLanePeer? = JvmFastLane.create()

/** Rewrites an SDP so it advertises [publicIp]; returns [sdp] unchanged when
 *  [publicIp] is null or blank. */
internal fun advertise(sdp: String, publicIp: String?): String {
    if (publicIp.isNullOrBlank()) return sdp
    // Lines are always rejoined with CRLF, whatever separators the input used.
    return sdp.lineSequence().joinToString("\r\n") { line -> advertiseLine(publicIp, line) }
}

/** Replaces the address of a UDP IPv4 host candidate and of a `c=IN IP4` line
 *  with [publicIp]; every other line is returned untouched. */
private fun advertiseLine(publicIp: String, line: String): CharSequence {
    if (line.startsWith("a=candidate:")) {
        val parts = line.split(' ')
        // candidate:<foundation> <component> <proto> <priority> <ip> <port> typ <type> …
        if (parts.size > 7 && parts[2].equals("udp", ignoreCase = true)
            && parts[7] == "host" && parts[4].contains('.')
        ) {
            val swapped = parts.toMutableList()
            swapped[4] = publicIp
            return swapped.joinToString(" ")
        }
    }
    // Only the address changes; the rest of an IPv4 connection line is replaced as a whole.
    if (line.startsWith("c=IN IP4 ")) return "c=IN IP4 $publicIp"
    return line
}
