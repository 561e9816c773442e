package io.rennetec.settings

/**
 * Offline or online play. Unknown ids fall back to [Offline].
 */
enum class PlayMode(val id: String, val label: String) {
    Offline("offline", "OFFLINE"),
    Online("online", "ONLINE");

    companion object {
        /**
         * Matches the exact id only; null, "" or "Online" all give Offline.
         */
        fun fromId(id: String?): PlayMode = entries.firstOrNull { it.id == id } ?: Offline
    }
}
