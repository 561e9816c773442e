package io.rennetec.net

import io.rennetec.settings.PlayerPreferences
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/** Finds hosted LAN games and builds the LAN host and join URLs. */
object LanGames {
    /**
     * Derived from the play URL each time it is read, so it stays a ws(s) URL; only a trailing
     * "/play" is dropped before "/lan" is appended.
     */
    private val base: String get() = PlayerPreferences.DEFAULT_SERVER_URL.removeSuffix("/play") + "/lan"
    val hostUrl: String get() = "$base/host"
    /**
     * The code is URL-encoded so characters like '&' or spaces cannot break the query string.
     */
    fun joinUrl(code: String): String = "$base/join?code=${code.encodeURLParameter()}"

    // The HTTP twin of the ws(s) base, for the REST calls below.
    private val httpBase: String
        get() = base.replaceFirst("wss://", "https://").replaceFirst("ws://", "http://")

    /** Hosted LAN games currently advertising. Empty on any failure. */
    suspend fun nearby(http: HttpClient): List<LanGame> = try {
        val resp = http.get("$httpBase/nearby")
        // A non-2xx reply counts as no games, the same as a thrown error.
        if (!resp.status.isSuccess()) emptyList()
        else json.decodeFromString(LanListing.serializer(), resp.bodyAsText()).games
    } catch (_: Throwable) { emptyList() }

    /** Does this code name a hosted LAN game? REST-level only — says nothing about whether
     *  you can actually reach the host. False on any failure. */
    suspend fun isLanCode(http: HttpClient, code: String): Boolean = try {
        http.get("$httpBase/room?code=${code.encodeURLParameter()}").status.isSuccess()
    } catch (_: Throwable) { false }

    /**
     * Ignoring unknown keys lets the listing gain fields without breaking decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    const val UNREACHABLE = "Can't reach the host over this Wi-Fi. Join the same network as the host, or play in an ONLINE room."
}
