package io.rennetec.net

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
