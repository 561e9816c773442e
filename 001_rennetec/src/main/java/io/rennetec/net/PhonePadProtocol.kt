/*
 * Builds the phone join link, reads room codes from scans, and encodes and decodes the small JSON
 * messages exchanged with the phone. Outgoing messages are hand-built JSON strings tagged by "t";
 * incoming text goes through parse and then the null-returning readers.
 */
package io.rennetec.net

import io.rennetec.settings.PlayerPreferences
import io.ktor.http.encodeURLParameter

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

import kotlin.math.roundToInt

object PhonePadProtocol {

    const val ID_PREFIX = "phone-"
    /**
     * Swaps a trailing "/play" on the default server URL for "/pad"; without that suffix, "/pad"
     * is simply appended.
     */
    val relayUrl: String get() = PlayerPreferences.DEFAULT_SERVER_URL.removeSuffix("/play") + "/pad"
    fun joinLink(code: String): String {
        val relay = relayUrl
        val production = "wss://multiplayer.sample-game.example/v6/play".removeSuffix("/play") + "/pad"
        // The relay is only added to the link when it differs from the production one.
        return "https://sample-game.example/pad?c=$code" + if (relay == production) {
            ""
        } else {
            "&r=${relay.encodeURLParameter()}"
        }
    }

    /**
     * Prefers the c= link parameter, else a bare four-character text, then uppercases it; the
     * result is null unless RoomCodes.isValid accepts it.
     */
    fun codeFromScan(text: String): String? {
        val code =
            Regex("""[?&]c=([A-Za-z0-9]+)""").find(text)?.groupValues?.get(1)
                ?: text.trim().takeIf { it.length == 4 }
            ?: return null
        return code.uppercase().takeIf(RoomCodes::isValid)
    }

    /**
     * Null for malformed JSON or any top level that is not an object.
     */
    internal fun parse(text: String): JsonObject? =
        runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()

    /**
     * Null when the field is missing or not a primitive.
     */
    internal fun JsonObject.type(): String? = (this["t"] as? JsonPrimitive)?.contentOrNull

    internal fun JsonObject.int(name: String): Int? = (this[name] as? JsonPrimitive)?.intOrNull

    internal fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull

    // The same readers in call form, for callers outside a JsonObject receiver.
    @JvmName("typeOf") internal fun type(o: JsonObject): String? = o.type()

    @JvmName("intOf") internal fun int(o: JsonObject, name: String): Int? = o.int(name)

    @JvmName("stringOf") internal fun string(o: JsonObject, name: String): String? = o.string(name)

    // Clamps to [-1, 1] and scales to whole hundredths.
    private fun hundredths(value: Float): Int = (value.coerceIn(-1f, 1f) * 100f).roundToInt()

    /**
     * Axes go out as hundredths: x = 0.456 gives 46, and x = 1.7 is clamped to 100.
     */
    internal fun input(x: Float, y: Float, fire: Boolean, a: Int, b: Int, s: Int): String =
        """{"t":"in","x":${hundredths(x)},"y":${hundredths(y)},"f":${if (fire) 1 else 0},"a":$a,"b":$b,"s":$s}"""

    /**
     * JsonPrimitive quotes and escapes the SDP text, while type is inserted as is.
     */
    internal fun sdp(type: String, sdp: String): String =
        """{"t":"$type","sdp":${JsonPrimitive(sdp)}}"""

    /**
     * A null seat is sent as -1 and a null name as an empty string.
     */
    internal fun seat(seat: Int?, name: String?, lobby: Boolean): String =
        """{"t":"seat","seat":${seat ?: -1},"name":${JsonPrimitive(name ?: "")},"lobby":${if (lobby) 1 else 0}}"""

    internal fun buzz(ms: Int, intensity: Float): String = """{"t":"buzz","ms":$ms,"i":${hundredths(intensity)}}"""
}
