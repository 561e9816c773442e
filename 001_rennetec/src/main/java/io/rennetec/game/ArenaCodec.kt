/*
 * Converts an ArenaDefinition to and from pretty-printed JSON text. encode writes every field in a
 * fixed order through small builder helpers and tags the text with a format number. decode parses
 * the text, checks that number, and rebuilds the definition through matching readers. Every decode
 * error, whether from require, requireNotNull or a kotlinx accessor, is caught by runCatching and
 * returned as a failed Result. Most helpers come in overload pairs that share a name: one builds
 * JSON from a layout value, the other reads it back.
 */
package io.rennetec.game

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The `.arena` text format: JSON with a fixed key order, so the same definition always encodes to
 * the same text ([ArenaRoster.contentFingerprint] hashes it). Lists that an arena may leave out
 * decode as empty.
 */
object ArenaCodec {
    /**
     * Written as the first key. decode rejects any other value, so text tagged with another number
     * fails instead of being misread.
     */
    private const val FORMAT = 1
    /**
     * Pretty printing affects only encode. decode uses the default parser, which accepts any
     * whitespace layout.
     */
    private val json = Json { prettyPrint = true }

    /**
     * buildJsonObject keeps keys in insertion order, so the order of these put calls is the order
     * in the text. Reordering them changes the encoded text, and so any fingerprint taken from it,
     * even for an unchanged arena.
     */
    fun encode(arena: ArenaDefinition): String = json.encodeToString(JsonObject.serializer(), buildJsonObject {
        put("format", FORMAT)
        put("name", arena.name)
        put("id", arena.id)
        put("theme", arena.theme.id)
        put("plaza", blob(arena.plaza))
        put("pier", obstacle(arena.pier))
        put("coastBand", arena.coastBand)
        // Pod style is stored by enum name, so renaming a PodStyle constant makes existing files
        // fail at decode's valueOf.
        list("pods", arena.pods) { buildJsonObject { put("blob", blob(it.blob)); put("style", it.style.name) } }
        list("hazardPits", arena.hazardPits, ::obstacle)
        // The bridge is always written as a nested object with all nine fields, even when enabled
        // is false, because decode requires every one of them.
        put("bridge", arena.bridge.let { b ->
            buildJsonObject {
                put("centerX", b.centerX); put("width", b.width)
                put("northRampStartZ", b.northRampStartZ); put("northDeckStartZ", b.northDeckStartZ)
                put("southDeckEndZ", b.southDeckEndZ); put("southRampEndZ", b.southRampEndZ)
                put("deckHeight", b.deckHeight); put("edgeWidth", b.edgeWidth); put("enabled", b.enabled)
            }
        })
        list("boostPads", arena.boostPads) {
            buildJsonObject { rect(it.x, it.y, it.width, it.height); put("pointsPositiveX", it.pointsPositiveX) }
        }
        // Headings are written with name and read back through Heading.byName in heading(), which
        // fails on any name it does not recognise.
        list("ramps", arena.ramps) {
            buildJsonObject { rect(it.x, it.y, it.width, it.height); put("heading", it.heading.name); put("riseHeight", it.riseHeight) }
        }
        list("whirlpools", arena.whirlpools) {
            buildJsonObject {
                put("centerX", it.centerX); put("centerZ", it.centerZ); put("radius", it.radius)
                put("coreRadius", it.coreRadius); put("pull", it.pull); put("swirl", it.swirl); put("clockwise", it.clockwise)
            }
        }
        list("currents", arena.currents) {
            buildJsonObject { rect(it.x, it.y, it.width, it.height); put("heading", it.heading.name); put("strength", it.strength) }
        }
        list("geysers", arena.geysers) {
            buildJsonObject {
                put("centerX", it.centerX); put("centerZ", it.centerZ); put("radius", it.radius); put("periodSec", it.periodSec)
                put("activeSec", it.activeSec); put("phaseSec", it.phaseSec); put("launchSpeed", it.launchSpeed)
            }
        }
        list("shallows", arena.shallows) {
            buildJsonObject { rect(it.x, it.y, it.width, it.height); put("speedScale", it.speedScale); put("gripScale", it.gripScale) }
        }
        list("icebergs", arena.icebergs) {
            buildJsonObject { put("centerX", it.centerX); put("centerZ", it.centerZ); put("radius", it.radius); put("seed", it.seed) }
        }
        list("driftLogs", arena.driftLogs) {
            buildJsonObject {
                put("homeX", it.homeX); put("homeZ", it.homeZ); put("radius", it.radius); put("length", it.length)
                put("orbitRadius", it.orbitRadius); put("orbitSpeed", it.orbitSpeed); put("phase", it.phase); put("seed", it.seed)
            }
        }
        put("helipadCenter", point(arena.helipadCenter))
        // Point lists keep their order through a round trip, so an index into openingSpawns or the
        // pad lists means the same entry after decoding.
        list("openingSpawns", arena.openingSpawns, ::point)
        list("respawnPads", arena.respawnPads, ::point)
        list("pickupSpawnPads", arena.pickupSpawnPads, ::point)
        put("pickupCount", arena.pickupCount)
    })

    /** Parses [text]; any malformed or missing required field gives a failure that says what is wrong. */
    fun decode(text: String): Result<ArenaDefinition> = runCatching {
        // The top level must be a JSON object. A bare array or value fails here inside the
        // jsonObject accessor.
        val o = Json.parseToJsonElement(text).jsonObject
        // The format is checked before any other field. Text from another format therefore fails
        // with this message rather than a missing-field one.
        val format = o.int("format")
        require(format == FORMAT) { "Unknown arena format $format" }
        val bridge = o.obj("bridge")
        // Arguments are named, so their order here need not match encode's key order. Only
        // encode's order affects the text.
        ArenaDefinition(
            name = o.string("name"),
            plaza = blob(o.obj("plaza")),
            pier = obstacle(o.obj("pier")),
            coastBand = o.float("coastBand"),
            pods = o.list("pods") { ArenaLayout.Pod(blob(it.obj("blob")), ArenaLayout.PodStyle.valueOf(it.string("style"))) },
            hazardPits = o.list("hazardPits", ::obstacle),
            bridge = ArenaLayout.BridgeDescriptor(
                bridge.float("centerX"), bridge.float("width"),
                bridge.float("northRampStartZ"), bridge.float("northDeckStartZ"),
                bridge.float("southDeckEndZ"), bridge.float("southRampEndZ"),
                bridge.float("deckHeight"), bridge.float("edgeWidth"), bridge.boolean("enabled"),
            ),
            boostPads = o.list("boostPads") { BoostPad(it.float("x"), it.float("y"), it.float("width"), it.float("height"), it.boolean("pointsPositiveX")) },
            ramps = o.list("ramps") {
                // Ramps and currents share the x, y, width, height keys written by rect. An
                // unknown heading name in either fails the whole decode.
                Ramp(it.float("x"), it.float("y"), it.float("width"), it.float("height"), heading(it), it.float("riseHeight"))
            },
            whirlpools = o.list("whirlpools") {
                // Unlike ArenaDefinition, these constructors take positional arguments, so the
                // order of the reads must match each constructor's parameter order, not just the
                // key names.
                Whirlpool(
                    it.float("centerX"), it.float("centerZ"), it.float("radius"), it.float("coreRadius"),
                    it.float("pull"), it.float("swirl"), it.boolean("clockwise"),
                )
            },
            currents = o.list("currents") {
                Current(it.float("x"), it.float("y"), it.float("width"), it.float("height"), heading(it), it.float("strength"))
            },
            geysers = o.list("geysers") {
                Geyser(
                    it.float("centerX"), it.float("centerZ"), it.float("radius"), it.float("periodSec"),
                    it.float("activeSec"), it.float("phaseSec"), it.float("launchSpeed"),
                )
            },
            shallows = o.list("shallows") {
                // Shallows write no heading; their two scale factors follow the rectangle keys.
                Shallow(it.float("x"), it.float("y"), it.float("width"), it.float("height"), it.float("speedScale"), it.float("gripScale"))
            },
            icebergs = o.list("icebergs") { Iceberg(it.float("centerX"), it.float("centerZ"), it.float("radius"), it.int("seed")) },
            helipadCenter = point(o.obj("helipadCenter")),
            openingSpawns = o.list("openingSpawns", ::point),
            respawnPads = o.list("respawnPads", ::point),
            pickupSpawnPads = o.list("pickupSpawnPads", ::point),
            id = o.string("id"),
            theme = ArenaTheme.fromId(o.string("theme")),
            driftLogs = o.list("driftLogs") {
                // Drift logs come after id and theme here but before helipadCenter in encode.
                // decode reads by key, so the difference has no effect.
                DriftLog(
                    it.float("homeX"), it.float("homeZ"), it.float("radius"), it.float("length"),
                    it.float("orbitRadius"), it.float("orbitSpeed"), it.float("phase"), it.int("seed"),
                )
            },
            pickupCount = o.int("pickupCount"),
        )
    }

    /**
     * Writes the rectangle keys shared by obstacles, boost pads, ramps, currents and shallows. The
     * decoders read them back under the same names.
     */
    private fun JsonObjectBuilder.rect(x: Float, y: Float, width: Float, height: Float) {
        put("x", x); put("y", y); put("width", width); put("height", height)
    }

    /**
     * Always writes the key, even for an empty list, so every encoded arena has the same key set.
     * decode's list reader also accepts the key being absent.
     */
    private fun <T> JsonObjectBuilder.list(key: String, items: List<T>, encode: (T) -> JsonElement) {
        put(key, buildJsonArray { items.forEach { add(encode(it)) } })
    }

    /**
     * Encode side of the blob pair; the JsonObject overload reads the same five keys back.
     */
    private fun blob(b: ArenaLayout.Blob) = buildJsonObject {
        put("centerX", b.centerX); put("centerZ", b.centerZ); put("halfX", b.halfX); put("halfZ", b.halfZ); put("cornerRadius", b.cornerRadius)
    }

    /**
     * Elevation travels with the rectangle. Obstacle checks elsewhere compare it against flight
     * altitude.
     */
    private fun obstacle(o: Obstacle) = buildJsonObject { rect(o.x, o.y, o.width, o.height); put("elevation", o.elevation) }

    private fun point(p: Vector2) = buildJsonObject { put("x", p.x); put("y", p.y) }

    private fun blob(o: JsonObject) =
        ArenaLayout.Blob(o.float("centerX"), o.float("centerZ"), o.float("halfX"), o.float("halfZ"), o.float("cornerRadius"))

    private fun obstacle(o: JsonObject) = Obstacle(o.float("x"), o.float("y"), o.float("width"), o.float("height"), o.float("elevation"))

    private fun point(o: JsonObject) = Vector2(o.float("x"), o.float("y"))

    /**
     * The key is read before the lookup, so a missing heading fails with the Missing message. Only
     * a present but unknown name reaches this message.
     */
    private fun heading(o: JsonObject) = requireNotNull(Heading.byName(o.string("heading"))) { "Unknown heading ${o.string("heading")}" }

    /**
     * Every required reader goes through field, so a missing key fails with Missing plus the key
     * name. A value of the wrong kind fails inside the kotlinx accessor instead, for example
     * jsonObject on a number.
     */
    private fun JsonObject.field(key: String) = requireNotNull(get(key)) { "Missing \"$key\"" }
    private fun JsonObject.obj(key: String) = field(key).jsonObject
    /**
     * content gives the primitive's text without quotes. A number in this place therefore yields
     * its literal text rather than failing.
     */
    private fun JsonObject.string(key: String) = field(key).jsonPrimitive.content
    /**
     * float parses the primitive's content, so a quoted number such as "2.5" decodes as well as a
     * bare one.
     */
    private fun JsonObject.float(key: String) = field(key).jsonPrimitive.float
    /**
     * Fractional text such as 1.5 fails here, as int parses an integer only.
     */
    private fun JsonObject.int(key: String) = field(key).jsonPrimitive.int
    private fun JsonObject.boolean(key: String) = field(key).jsonPrimitive.boolean

    // A list the file leaves out is empty.
    private fun <T> JsonObject.list(key: String, decode: (JsonObject) -> T): List<T> =
        (get(key) as? JsonArray)?.map { decode(it.jsonObject) } ?: emptyList()
}
