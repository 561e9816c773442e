package io.rennetec.settings

// Blank saved URLs and retired hosts fall back to the default server; anything else is kept.
fun migrateHostedWebServerUrl(saved: String): String {
    val normalized = saved.trim().trimEnd('/')
    val retired = setOf(
        "https://play.retired-host.example",
        "https://play.retired-host.example/photon/connect",
        "wss://play.retired-host.example/play",
        "wss://play.retired-host.example/direct/play",
        "wss://relay-service.example/play",
    )
    // The untrimmed saved value is returned when kept; only the comparison ignores spaces and
    // trailing slashes.
    return if (normalized.isNotBlank() && normalized !in retired) saved else PlayerPreferences.DEFAULT_SERVER_URL
}
