package io.rennetec.net

/** WebRTC knobs for the fast lane. */
data class JvmFastLaneSettings(
    val minPort: Int = 0,
    val maxPort: Int = 0,
    val publicIp: String? = null,
    val stunUrls: List<String> = emptyList(),
)
