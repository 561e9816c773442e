package io.rennetec.settings

/**
 * Builds ws://<loopback host>:<port>/play for an insecure loopback hostname with a port in
 * 1024..65535; returns null for anything else.
 */
fun loopbackWebTestServer(
    hostname: String,
    secure: Boolean,
    port: String?,
): String? {
    // Secure pages and non-loopback hosts never get a test server.
    if (secure || hostname !in setOf("localhost", "127.0.0.1", "[::1]")) return null

    val portNumber = port?.toIntOrNull()
    // Ports below 1024 and non-numeric ports are rejected.
    if (portNumber == null || portNumber !in 1024..65535) return null
    return "ws://$hostname:$portNumber/play"
}
