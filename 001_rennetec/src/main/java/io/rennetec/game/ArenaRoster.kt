/*
 * Holds the game's arena catalogue as one object, where each arena is an ArenaDefinition assembled
 * by a private builder that feeds design-space numbers through small helpers into
 * GameConstants.designToWorld. Three arenas first try ShippedArenaFiles and build from code only
 * when that load returns null; the rest come from code alone. Every arena property is lazy, so no
 * file is read and no builder runs until that arena is first asked for. The shipped list fixes the
 * three arenas that byId, requireById and sanitizeId search and that contentFingerprint hashes,
 * and its order decides both the hash and which match wins. The private spawn lists, lighthouse
 * rock and pier are plain values shared by several builders.
 */
package io.rennetec.game

/**
 * The shipped arena roster. Coordinates are authored in design space and mapped
 * through [GameConstants.designToWorld] to simulation units.
 *
 * Every arena puts its lighthouse on the shared rock and pier ([lighthouseRock],
 * [sharedPier]) and uses the shared [centralBridge].
 */
object ArenaRoster {

    /** Id of the arena used when an id cannot be resolved. */
    const val DEFAULT_ID = "beacon-bay"

    /** Beacon Bay, read from the shipped arena files, falling back to the hand-authored lagoon. */
    val beaconBay: ArenaDefinition by lazy {
        // The file copy wins whenever load returns a definition, and only a null result falls back
        // to buildLagoon. The same property can therefore hold file data in one build and the
        // code-authored lagoon in another, which also changes contentFingerprint.
        ShippedArenaFiles.load(id = "beacon-bay") ?: buildLagoon()
    }

    /**
     * Always runs buildLagoon and never the file loader, so it yields the code-authored lagoon
     * even when beaconBay came from a file; it is a separate instance from any fallback built for
     * beaconBay.
     */
    internal val handAuthoredBeaconBay: ArenaDefinition by lazy { buildLagoon() }

    /**
     * Glacier Inlet, Wraith Harbor and Ember Channel are built from code only, with no file
     * lookup, and none of them is in shipped, so byId, requireById and sanitizeId never resolve to
     * them.
     */
    val glacierInlet: ArenaDefinition by lazy { buildFjord() }

    /**
     * Reading this runs buildCove once. The cove shares the same lighthouseRock and sharedPier
     * instances as every other builder, while centralBridge builds a fresh descriptor on each
     * call.
     */
    val wraithHarbor: ArenaDefinition by lazy { buildCove() }

    /**
     * Ember Channel reuses the Beacon Bay opening, respawn and crate lists, but it takes
     * centralBridge().copy(enabled = false) instead of the enabled bridge.
     */
    val emberChannel: ArenaDefinition by lazy { buildChannel() }

    /** Tropical Forest, read from the shipped arena files, falling back to [buildJungleLagoon]. */
    val tropicalForest: ArenaDefinition by lazy {
        // Follows the same pattern as beaconBay: the file loaded under this id is preferred, and
        // buildJungleLagoon runs only when load gives null.
        ShippedArenaFiles.load(id = "tropical-forest") ?: buildJungleLagoon()
    }

    /** Arctic Vale, read from the shipped arena files, falling back to [buildArcticVale]. */
    val arcticVale: ArenaDefinition by lazy {
        // The choice between file and code is made once, on first access, and then cached for the
        // rest of the process.
        ShippedArenaFiles.load(id = "arctic-vale") ?: buildArcticVale()
    }

    /**
     * Sunscar Oasis is likewise code-only and outside shipped; reading it runs buildSunscarOasis
     * once and caches the result.
     */
    val sunscarOasis: ArenaDefinition by lazy { buildSunscarOasis() }

    /** The battle roster, in order. */
    val shipped: List<ArenaDefinition> by lazy {
        // Reading this list forces all three lazies above, including their file loads. Its order
        // is the search order for byId and the hash order for contentFingerprint, so reordering it
        // changes the fingerprint even when no arena changes.
        listOf(beaconBay, tropicalForest, arcticVale)
    }

    /**
     * 64-bit FNV-1a over the canonical [ArenaCodec] encoding of every shipped arena,
     * in roster order, as 16 hex digits.
     */
    val contentFingerprint: String by lazy {
        // Starts from the 64-bit FNV offset basis. ULong arithmetic wraps modulo 2^64, and the
        // repeated multiply below depends on that wrapping.
        var hash = 0xcbf29ce484222325uL
        // Arenas are folded one after another into the same running hash, so the result covers the
        // whole roster in sequence rather than combining separate per-arena hashes.
        for (arena in shipped) {
            // The NUL appended after each encoding marks where one arena ends. Moving text from
            // the end of one arena's encoding to the start of the next therefore still changes the
            // hash.
            val text = ArenaCodec.encode(arena) + '\u0000'
            // Iterates UTF-16 chars, not UTF-8 bytes. For text beyond ASCII the value differs from
            // a byte-wise FNV-1a of the same string; for pure ASCII the two agree.
            for (c in text) {
                // In FNV-1a order, the char code is xored in first and the result is then
                // multiplied by the 64-bit FNV prime. For a first char 'a' (code 0x61), the basis
                // ending in 0x25 becomes one ending in 0x44 before the multiply.
                hash = (hash xor c.code.toULong()) * 1099511628211uL
            }
        }
        // ULong.toString(16) gives lowercase hex without leading zeros, so padStart restores a
        // fixed width; a hash of 0xabc would come out as thirteen zeros followed by abc.
        hash.toString(16).padStart(16, '0')
    }

    /** Looks up a shipped arena by id, then by name, ignoring case. Blank or unknown ids return null. */
    fun byId(id: String): ArenaDefinition? {
        // Trims first, so " arctic-vale " still matches, and whitespace-only input becomes empty
        // and returns null on the next line.
        val wanted = id.trim()
        if (wanted.isEmpty()) return null
        // The id pass covers the whole list before any name is tried, so an id match always beats
        // a name match. "tropical forest" equals no id, so the second pass returns the arena with
        // that name, ignoring case. If several entries match, find returns the first in shipped
        // order.
        return shipped.find { wanted.equals(it.id, ignoreCase = true) }
            ?: shipped.find { wanted.equals(it.name, ignoreCase = true) }
    }

    /** Non-null form of [byId]; unknown and absent ids fall back to Beacon Bay. */
    fun requireById(id: String): ArenaDefinition = byId(id) ?: beaconBay

    /** Maps an id or display name to its stable id; blank input gives "", unknown input [DEFAULT_ID]. */
    fun sanitizeId(id: String): String {
        // Trims here as well as in byId, so whitespace-only input takes the blank branch instead
        // of being treated as an unknown id.
        val wanted = id.trim()
        // Blank input yields an empty string rather than DEFAULT_ID. requireById differs here,
        // because it still returns Beacon Bay for blank input.
        if (wanted.isEmpty()) return ""
        // Resolves names to ids: "ARCTIC VALE" yields the matched arena's id, while
        // "glacier-inlet", which is not in shipped, gives DEFAULT_ID.
        return byId(wanted)?.id ?: DEFAULT_ID
    }

    // region Authoring helpers — design-space values converted to world units

    private fun blob(cx: Float, cz: Float, hx: Float, hz: Float, r: Float) = ArenaLayout.Blob(
        GameConstants.designToWorld(cx), GameConstants.designToWorld(cz),
        GameConstants.designToWorld(hx), GameConstants.designToWorld(hz), GameConstants.designToWorld(r),
    )

    /**
     * Builds an Obstacle from a centre, a width and a depth, converting all four values; the
     * shared pier collision is made this way.
     */
    private fun rect(cx: Float, cz: Float, w: Float, d: Float) = Obstacle(
        GameConstants.designToWorld(cx), GameConstants.designToWorld(cz),
        GameConstants.designToWorld(w), GameConstants.designToWorld(d),
    )

    /**
     * The positive flag passes through unchanged; only the geometry is scaled.
     */
    private fun boost(cx: Float, cz: Float, w: Float, d: Float, positive: Boolean) = BoostPad(
        GameConstants.designToWorld(cx), GameConstants.designToWorld(cz),
        GameConstants.designToWorld(w), GameConstants.designToWorld(d), positive,
    )

    /**
     * Uses the two-argument designToWorld overload to convert one design point. Helipad centres
     * and every opening, respawn and pickup pad go through it.
     */
    private fun at(cx: Float, cz: Float) = GameConstants.designToWorld(cx, cz)

    /**
     * Converts each pair in argument order, so the list keeps the authored pad order. Builders
     * spread the shared lists into it with toTypedArray and the spread operator.
     */
    private fun pads(vararg xy: Pair<Float, Float>) = xy.map { at(it.first, it.second) }

    /**
     * Centre, width and depth are scaled, but rise is passed as given and not through
     * designToWorld, in the same way as the bridge deckHeight.
     */
    private fun ramp(cx: Float, cz: Float, w: Float, d: Float, heading: Heading, rise: Float) = Ramp(
        GameConstants.designToWorld(cx), GameConstants.designToWorld(cz),
        GameConstants.designToWorld(w), GameConstants.designToWorld(d), heading, rise,
    )

    /**
     * Both the outer radius and the core radius are converted, while clockwise is forwarded by
     * name and never changed.
     */
    private fun whirlpool(cx: Float, cz: Float, r: Float, core: Float, clockwise: Boolean) = Whirlpool(
        GameConstants.designToWorld(cx), GameConstants.designToWorld(cz),
        GameConstants.designToWorld(r), GameConstants.designToWorld(core), clockwise = clockwise,
    )

    /**
     * The rectangle is scaled, while the heading is forwarded unchanged, so a current's direction
     * does not depend on design-space mapping.
     */
    private fun current(cx: Float, cz: Float, w: Float, d: Float, heading: Heading) = Current(
        GameConstants.designToWorld(cx), GameConstants.designToWorld(cz),
        GameConstants.designToWorld(w), GameConstants.designToWorld(d), heading,
    )

    /**
     * phase goes in as phaseSec without conversion, so it stays a time value while the position
     * and radius are scaled.
     */
    private fun geyser(cx: Float, cz: Float, r: Float, phase: Float) = Geyser(
        GameConstants.designToWorld(cx), GameConstants.designToWorld(cz),
        GameConstants.designToWorld(r), phaseSec = phase,
    )

    /**
     * Converts all four geometry values, and Shallow receives nothing else from this helper.
     */
    private fun shallow(cx: Float, cz: Float, w: Float, d: Float) = Shallow(
        GameConstants.designToWorld(cx), GameConstants.designToWorld(cz),
        GameConstants.designToWorld(w), GameConstants.designToWorld(d),
    )

    /**
     * The seed is forwarded as given; only the position and radius are converted.
     */
    private fun iceberg(cx: Float, cz: Float, r: Float, seed: Int) = Iceberg(
        GameConstants.designToWorld(cx), GameConstants.designToWorld(cz),
        GameConstants.designToWorld(r), seed,
    )

    /**
     * Converts the centre, radius, len and orbit, while speed, phase and seed pass through
     * unchanged, so only the distances follow the design-space mapping.
     */
    private fun driftLog(cx: Float, cz: Float, r: Float, len: Float, orbit: Float, speed: Float, phase: Float, seed: Int) = DriftLog(
        GameConstants.designToWorld(cx), GameConstants.designToWorld(cz),
        GameConstants.designToWorld(r), GameConstants.designToWorld(len),
        GameConstants.designToWorld(orbit), speed, phase, seed,
    )

    /** The central bridge shared by every arena. */
    private fun centralBridge() = ArenaLayout.BridgeDescriptor(
        centerX = GameConstants.designToWorld(2700f),
        width = GameConstants.designToWorld(360f),
        northRampStartZ = GameConstants.designToWorld(1650f),
        northDeckStartZ = GameConstants.designToWorld(1710f),
        southDeckEndZ = GameConstants.designToWorld(1890f),
        southRampEndZ = GameConstants.designToWorld(1950f),
        // Passed as-is, not converted from design space.
        deckHeight = 180f,
        edgeWidth = GameConstants.designToWorld(52f),
    )

    /** Beacon Bay opening spawns, also used by Ember Channel. */
    private val BEACON_OPENING = listOf(
        2700f to 2450f, // south shore
        1200f to 1800f, // west shore
        4200f to 1800f, // east shore
        2000f to 1000f, // north strait
        3600f to 2600f, // lower-east water
        4700f to 1500f, // east rim
    )
    /**
     * Respawn pads are the six opening spawns followed by nine extra points, fifteen in all and in
     * that order. Beacon Bay and Ember Channel both use this list, while the other builders repeat
     * their opening spawns inline at the head of their respawn lists. These plain vals are set
     * when the object initializes, before any lazy builder here reads them.
     */
    private val BEACON_RESPAWN = BEACON_OPENING + listOf(
        700f to 1650f,
        1800f to 650f,
        2700f to 1250f,
        3450f to 1400f,
        4700f to 1900f,
        1500f to 2900f,
        2100f to 2100f,
        3300f to 2900f,
        4300f to 1500f,
    )
    /** Beacon Bay crate spots, also used by Ember Channel. */
    private val BEACON_CRATES = listOf(
        1500f to 700f, 2100f to 650f, 2700f to 1000f, 3350f to 1150f, 2000f to 1400f,
        3400f to 1400f, 700f to 1500f, 1300f to 1650f, 2200f to 1900f, 3200f to 1800f,
        3900f to 1500f, 4700f to 1250f, 4900f to 2100f, 4300f to 2100f, 3800f to 2900f,
        3000f to 2500f, 2300f to 2600f, 1400f to 2950f, 3080f to 2180f, 4980f to 930f,
    )

    /** The lighthouse rock, shared by every arena. */
    private val lighthouseRock = ArenaLayout.Pod(
        blob(5230f, 930f, 190f, 190f, 175f),
        ArenaLayout.PodStyle.Rock,
    )

    /** The lighthouse pier collision, shared by every arena. */
    private val sharedPier = rect(4940f, 810f, 260f, 240f)

    // endregion

    /** Beacon Bay, the hand-authored lagoon. */
    private fun buildLagoon() = ArenaDefinition(
        name = "Beacon Bay",
        plaza = blob(2700f, 1800f, 2300f, 1300f, 560f),
        pier = sharedPier,
        coastBand = GameConstants.designToWorld(150f),
        pods = listOf(
            ArenaLayout.Pod(blob(1000f, 950f, 420f, 340f, 240f), ArenaLayout.PodStyle.Magenta),
            ArenaLayout.Pod(blob(760f, 2580f, 360f, 300f, 210f), ArenaLayout.PodStyle.Magenta),
            ArenaLayout.Pod(blob(2700f, 480f, 360f, 100f, 85f), ArenaLayout.PodStyle.Stripe),
            ArenaLayout.Pod(blob(4580f, 2720f, 400f, 280f, 200f), ArenaLayout.PodStyle.Stripe),
            lighthouseRock,
        ),
        hazardPits = emptyList(),
        bridge = centralBridge(),
        boostPads = listOf(
            boost(1700f, 1240f, 480f, 240f, true),
            boost(3180f, 2360f, 480f, 240f, false),
        ),
        ramps = emptyList(),
        whirlpools = listOf(
            whirlpool(1950f, 2000f, 360f, 80f, true),
        ),
        currents = listOf(
            current(2500f, 780f, 900f, 320f, Heading.PositiveX),
        ),
        geysers = listOf(
            geyser(3520f, 1350f, 120f, phase = 2.75f),
        ),
        shallows = listOf(
            shallow(620f, 3050f, 480f, 220f),
        ),
        helipadCenter = at(1000f, 950f),
        openingSpawns = pads(*BEACON_OPENING.toTypedArray()),
        respawnPads = pads(*BEACON_RESPAWN.toTypedArray()),
        pickupSpawnPads = pads(*BEACON_CRATES.toTypedArray()),
        id = "beacon-bay",
        theme = ArenaTheme.Lagoon,
    )

    /** Glacier Inlet: two long channel walls flanking the central water. */
    private fun buildFjord() = ArenaDefinition(
        name = "Glacier Inlet",
        plaza = blob(2700f, 1800f, 2180f, 1220f, 380f),
        pier = sharedPier,
        coastBand = GameConstants.designToWorld(180f),
        pods = listOf(
            ArenaLayout.Pod(blob(1100f, 1800f, 560f, 1020f, 300f), ArenaLayout.PodStyle.Magenta), // west channel wall
            ArenaLayout.Pod(blob(4300f, 1800f, 560f, 1020f, 300f), ArenaLayout.PodStyle.Rock), // east channel wall
            lighthouseRock,
        ),
        hazardPits = emptyList(),
        bridge = centralBridge(),
        boostPads = listOf(
            boost(2050f, 1180f, 420f, 200f, true),
            boost(3050f, 2220f, 420f, 200f, false),
        ),
        ramps = listOf(
            ramp(1920f, 1520f, 460f, 240f, Heading.PositiveX, 110f),
        ),
        whirlpools = listOf(
            whirlpool(2700f, 820f, 280f, 64f, clockwise = false),
        ),
        currents = listOf(
            current(1980f, 1480f, 1440f, 400f, Heading.PositiveZ),
        ),
        geysers = emptyList(),
        shallows = listOf(
            shallow(2400f, 2900f, 700f, 280f),
        ),
        helipadCenter = at(1100f, 1800f),
        openingSpawns = pads(
            2200f to 1120f, 3200f to 1120f,
            2200f to 1800f, 3200f to 1800f,
            2200f to 2480f, 3200f to 2480f,
        ),
        respawnPads = pads(
            // The opening spawns, then the extra respawn points.
            2200f to 1120f, 3200f to 1120f,
            2200f to 1800f, 3200f to 1800f,
            2200f to 2480f, 3200f to 2480f,
            2700f to 1400f, 2700f to 1800f,
            2700f to 2200f,
            2450f to 1500f,
            2950f to 2100f, 2000f to 2050f,
            3400f to 1550f,
            2700f to 2700f,
        ),
        pickupSpawnPads = pads(
            2000f to 1050f, 2500f to 1050f, 3400f to 1050f,
            2000f to 1400f, 3400f to 1400f,
            2000f to 1800f, 2700f to 1600f, 3400f to 1800f,
            2000f to 2200f, 3400f to 2200f,
            2000f to 2580f, 2500f to 2580f, 3400f to 2580f,
            2450f to 1800f, 2950f to 1800f, 2700f to 2300f,
            2250f to 1280f, 3150f to 2380f,
        ),
        id = "glacier-inlet",
        theme = ArenaTheme.Lagoon,
    )

    /** Wraith Harbor: a cove with a shoal, three long stripe pods and the shared lighthouse rock. */
    private fun buildCove() = ArenaDefinition(
        name = "Wraith Harbor",
        plaza = blob(2700f, 1800f, 2300f, 1300f, 520f),
        pier = sharedPier,
        coastBand = GameConstants.designToWorld(140f),
        pods = listOf(
            ArenaLayout.Pod(blob(1480f, 880f, 250f, 180f, 85f), ArenaLayout.PodStyle.Magenta),
            ArenaLayout.Pod(blob(3350f, 640f, 680f, 115f, 48f), ArenaLayout.PodStyle.Stripe),
            ArenaLayout.Pod(blob(2700f, 2880f, 760f, 125f, 50f), ArenaLayout.PodStyle.Stripe),
            ArenaLayout.Pod(blob(4580f, 1900f, 135f, 600f, 48f), ArenaLayout.PodStyle.Stripe),
            lighthouseRock,
        ),
        hazardPits = emptyList(),
        bridge = centralBridge(),
        boostPads = listOf(
            boost(1880f, 1280f, 380f, 180f, true),
            boost(3050f, 2180f, 380f, 180f, false),
        ),
        ramps = emptyList(),
        whirlpools = listOf(
            whirlpool(1720f, 2380f, 260f, 58f, clockwise = true),
        ),
        currents = listOf(
            current(1480f, 1620f, 620f, 320f, Heading.PositiveX),
        ),
        geysers = listOf(
            geyser(3380f, 1720f, 110f, phase = 3.4f),
        ),
        shallows = emptyList(),
        helipadCenter = at(1480f, 880f),
        openingSpawns = pads(
            2000f to 1500f, 2700f to 1500f, 3500f to 1500f,
            2000f to 2150f, 2700f to 2150f, 3500f to 2150f,
        ),
        respawnPads = pads(
            // The opening spawns, then the extra respawn points.
            2000f to 1500f, 2700f to 1500f, 3500f to 1500f,
            2000f to 2150f, 2700f to 2150f, 3500f to 2150f,
            2400f to 1800f, 3100f to 1800f,
            2400f to 1200f,
            3300f to 2480f,
            1500f to 1800f,
            4000f to 1800f,
            2700f to 2520f,
            1850f to 1250f,
            3800f to 1250f,
        ),
        pickupSpawnPads = pads(
            1620f to 1380f, 2300f to 1280f, 3000f to 1280f, 3800f to 1380f,
            1620f to 1800f, 2400f to 1720f, 3200f to 1720f, 4000f to 1880f,
            1620f to 2180f, 2400f to 2280f, 3200f to 2280f, 3800f to 2360f,
            2050f to 2520f, 3000f to 2520f, 2700f to 1120f,
            3500f to 1120f,
            1880f to 1620f,
            3650f to 1620f,
            2700f to 1880f,
            2150f to 1980f,
        ),
        id = "wraith-harbor",
        theme = ArenaTheme.Lagoon,
    )

    /** Ember Channel: two rock islets with a pair of ramps across the middle. */
    private fun buildChannel() = ArenaDefinition(
        name = "Ember Channel",
        plaza = blob(2700f, 1800f, 2300f, 1300f, 480f),
        pier = sharedPier,
        coastBand = GameConstants.designToWorld(160f),
        pods = listOf(
            ArenaLayout.Pod(blob(1250f, 2400f, 460f, 380f, 170f), ArenaLayout.PodStyle.Rock),       // south islet
            ArenaLayout.Pod(blob(4000f, 950f, 420f, 320f, 150f), ArenaLayout.PodStyle.Rock),        // north-east islet
            lighthouseRock,
        ),
        hazardPits = emptyList(),
        bridge = centralBridge().copy(enabled = false),
        boostPads = listOf(
            boost(1520f, 1680f, 400f, 240f, true),
            boost(3360f, 2360f, 420f, 220f, false),
        ),
        ramps = listOf(
            ramp(1950f, 1680f, 480f, 280f, Heading.PositiveX, 125f),
            ramp(2760f, 1680f, 480f, 280f, Heading.PositiveX, 135f),
        ),
        whirlpools = emptyList(),
        currents = listOf(
            current(1800f, 1600f, 1800f, 300f, Heading.PositiveX),
        ),
        geysers = listOf(
            geyser(3420f, 1520f, 125f, phase = 2.7f),
        ),
        shallows = emptyList(),
        helipadCenter = at(1250f, 2400f),
        openingSpawns = pads(*BEACON_OPENING.toTypedArray()),
        respawnPads = pads(*BEACON_RESPAWN.toTypedArray()),
        pickupSpawnPads = pads(*BEACON_CRATES.toTypedArray()),
        id = "ember-channel",
        theme = ArenaTheme.Lagoon,
    )

    /** Tropical Forest: the jungle-themed lagoon with two streams and drifting logs. */
    private fun buildJungleLagoon() = ArenaDefinition(
        name = "Tropical Forest",
        plaza = blob(2700f, 1900f, 2280f, 1220f, 500f),
        pier = sharedPier,
        coastBand = GameConstants.designToWorld(170f),
        pods = listOf(
            // North-west interior rock
            ArenaLayout.Pod(blob(1100f, 700f, 520f, 380f, 220f), ArenaLayout.PodStyle.Magenta),
            // South-west interior rock
            ArenaLayout.Pod(blob(900f, 2780f, 440f, 340f, 210f), ArenaLayout.PodStyle.Magenta),
            // North central rock
            ArenaLayout.Pod(blob(2600f, 760f, 640f, 130f, 80f), ArenaLayout.PodStyle.Stripe),
            // East rock
            ArenaLayout.Pod(blob(4300f, 1900f, 300f, 700f, 140f), ArenaLayout.PodStyle.Stripe),
            // South-east rock
            ArenaLayout.Pod(blob(4200f, 2900f, 380f, 250f, 160f), ArenaLayout.PodStyle.Rock),
            lighthouseRock,
        ),
        hazardPits = emptyList(),
        bridge = centralBridge().copy(enabled = false),
        boostPads = listOf(
            boost(2000f, 1600f, 440f, 220f, true),
            boost(3100f, 2300f, 440f, 220f, false),
        ),
        ramps = emptyList(),
        whirlpools = emptyList(),
        currents = listOf(
            current(1680f, 1100f, 380f, 480f, Heading.PositiveZ),  // north-south stream
            current(2000f, 2200f, 1200f, 280f, Heading.PositiveX),  // east-west stream
        ),
        geysers = emptyList(),
        shallows = emptyList(),
        driftLogs = listOf(
            driftLog(2160f, 1460f, 18f, 96f, orbit = 44f, speed = 0.24f, phase = 0.4f, seed = 11),
            driftLog(3280f, 1620f, 18f, 92f, orbit = 0f, speed = 0f, phase = 0.35f, seed = 12),
            driftLog(2040f, 2360f, 18f, 94f, orbit = 0f, speed = 0f, phase = 1.9f, seed = 13),
            driftLog(3020f, 2280f, 18f, 96f, orbit = 42f, speed = -0.22f, phase = 0.9f, seed = 14),
        ),
        helipadCenter = at(1100f, 700f),
        openingSpawns = pads(
            2000f to 1550f, 3450f to 1500f,
            1850f to 2100f, 3600f to 2050f,
            2300f to 2650f, 3300f to 2580f,
        ),
        respawnPads = pads(
            // The opening spawns, then the extra respawn points.
            2000f to 1550f, 3450f to 1500f,
            1850f to 2100f, 3600f to 2050f,
            2300f to 2650f, 3300f to 2580f,
            2700f to 1700f, 2700f to 2100f,
            2200f to 1900f, 3200f to 1900f,
            2450f to 2300f, 3000f to 1400f,
            1900f to 2400f, 3500f to 2400f,
        ),
        pickupSpawnPads = pads(
            1900f to 1350f, 2500f to 1350f, 3200f to 1350f,
            1800f to 1750f, 2700f to 1600f, 3500f to 1750f,
            1800f to 2200f, 2400f to 2050f, 3200f to 2050f, 3700f to 2200f,
            2100f to 2500f, 2700f to 2450f, 3400f to 2500f,
            2350f to 1900f, 3050f to 1900f, 2550f to 2200f, 2000f to 1900f, 3550f to 1550f,
        ),
        id = "tropical-forest",
        theme = ArenaTheme.Jungle,
        pickupCount = GameConstants.TROPICAL_FOREST_PICKUP_COUNT,
    )

    /** Arctic Vale: glacier-themed lagoon with two currents, four shallows and three icebergs. */
    private fun buildArcticVale() = ArenaDefinition(
        name = "Arctic Vale",
        plaza = blob(2680f, 1880f, 2240f, 1240f, 420f),
        pier = sharedPier,
        coastBand = GameConstants.designToWorld(190f),
        pods = listOf(
            // North-west cliff
            ArenaLayout.Pod(blob(1020f, 700f, 560f, 440f, 210f), ArenaLayout.PodStyle.Magenta),
            // North cliff
            ArenaLayout.Pod(blob(2520f, 480f, 640f, 140f, 70f), ArenaLayout.PodStyle.Stripe),
            // South-west rock
            ArenaLayout.Pod(blob(900f, 2780f, 500f, 390f, 210f), ArenaLayout.PodStyle.Magenta),
            // East cliff
            ArenaLayout.Pod(blob(4360f, 1720f, 250f, 660f, 130f), ArenaLayout.PodStyle.Stripe),
            // South-east escarpment
            ArenaLayout.Pod(blob(4020f, 2920f, 360f, 230f, 150f), ArenaLayout.PodStyle.Rock),
            lighthouseRock,
        ),
        hazardPits = emptyList(),
        bridge = centralBridge().copy(enabled = false),
        boostPads = listOf(
            boost(2050f, 1520f, 400f, 200f, true),
            boost(3080f, 2220f, 400f, 200f, false),
        ),
        ramps = emptyList(),
        whirlpools = emptyList(),
        currents = listOf(
            current(1620f, 1050f, 360f, 520f, Heading.PositiveZ),
            current(2050f, 2280f, 1280f, 260f, Heading.PositiveX),
        ),
        geysers = emptyList(),
        shallows = listOf(
            shallow(2050f, 1380f, 1260f, 280f),
            shallow(2050f, 2080f, 1260f, 260f),
            shallow(1480f, 1620f, 380f, 280f),
            shallow(3420f, 2420f, 460f, 280f),
        ),
        icebergs = listOf(
            iceberg(1550f, 1560f, 118f, seed = 1),
            iceberg(3860f, 1780f, 132f, seed = 2),
            iceberg(2560f, 2760f, 112f, seed = 3),
        ),
        helipadCenter = at(1020f, 700f),
        openingSpawns = pads(
            2000f to 1320f, 3380f to 1300f,
            1980f to 2020f, 3420f to 2080f,
            2320f to 2520f, 3120f to 2540f,
        ),
        respawnPads = pads(
            // The opening spawns, then the extra respawn points.
            2000f to 1320f, 3380f to 1300f,
            1980f to 2020f, 3420f to 2080f,
            2320f to 2520f, 3120f to 2540f,
            2680f to 1720f, 2680f to 1980f,
            2280f to 1860f, 3080f to 1860f,
            2480f to 2320f, 2920f to 1380f,
            1920f to 2280f, 3360f to 2360f,
        ),
        pickupSpawnPads = pads(
            1920f to 1380f, 2480f to 1360f, 3040f to 1280f,
            1860f to 1720f, 2680f to 1580f, 3420f to 1720f,
            1880f to 2160f, 2380f to 1980f, 3180f to 1980f, 3480f to 2160f,
            2120f to 2460f, 2680f to 2380f, 3080f to 2620f,
            2360f to 1860f, 3000f to 1860f, 2560f to 2080f, 2040f to 1860f, 3380f to 1520f,
        ),
        id = "arctic-vale",
        theme = ArenaTheme.Glacier,
    )

    /** Sunscar Oasis: desert lagoon with two currents, two geysers and four shallows. */
    private fun buildSunscarOasis() = ArenaDefinition(
        name = "Sunscar Oasis",
        plaza = blob(2720f, 1960f, 2040f, 1140f, 430f),
        pier = sharedPier,
        coastBand = GameConstants.designToWorld(185f),
        pods = listOf(
            // West islet cliff
            ArenaLayout.Pod(blob(780f, 1720f, 540f, 1040f, 230f), ArenaLayout.PodStyle.Magenta),
            // North islet cliff
            ArenaLayout.Pod(blob(2380f, 440f, 760f, 125f, 50f), ArenaLayout.PodStyle.Stripe),
            // South islet cliff
            ArenaLayout.Pod(blob(1180f, 3120f, 580f, 280f, 190f), ArenaLayout.PodStyle.Magenta),
            // Peninsula face
            ArenaLayout.Pod(blob(4480f, 1880f, 210f, 740f, 75f), ArenaLayout.PodStyle.Stripe),
            // East islet cliff
            ArenaLayout.Pod(blob(4120f, 640f, 460f, 360f, 160f), ArenaLayout.PodStyle.Magenta),
            // South-east escarpment
            ArenaLayout.Pod(blob(3680f, 3140f, 340f, 220f, 140f), ArenaLayout.PodStyle.Rock),
            // North-west islet
            ArenaLayout.Pod(blob(1680f, 860f, 280f, 220f, 120f), ArenaLayout.PodStyle.Rock),
            lighthouseRock,
        ),
        hazardPits = emptyList(),
        bridge = centralBridge().copy(enabled = false),
        boostPads = listOf(
            boost(2000f, 1720f, 400f, 200f, true),
            boost(3020f, 2280f, 400f, 200f, false),
        ),
        ramps = emptyList(),
        whirlpools = emptyList(),
        currents = listOf(
            current(1580f, 1180f, 320f, 500f, Heading.PositiveZ),
            current(2050f, 2360f, 1200f, 240f, Heading.PositiveX),
        ),
        geysers = listOf(
            geyser(1980f, 1360f, 110f, phase = 4.2f),
            geyser(3380f, 2580f, 115f, phase = 1.8f),
        ),
        shallows = listOf(
            shallow(2000f, 1280f, 1200f, 260f),
            shallow(2100f, 2480f, 1100f, 250f),
            shallow(1500f, 1860f, 380f, 700f),
            shallow(3480f, 1980f, 440f, 300f),
        ),
        helipadCenter = at(4120f, 640f), // on the east islet
        openingSpawns = pads(
            2100f to 1480f, 3300f to 1460f,
            2000f to 2000f, 3400f to 2050f,
            2300f to 2500f, 3200f to 2520f,
        ),
        respawnPads = pads(
            // The opening spawns, then the extra respawn points.
            2100f to 1480f, 3300f to 1460f,
            2000f to 2000f, 3400f to 2050f,
            2300f to 2500f, 3200f to 2520f,
            2720f to 1760f, 2720f to 2160f,
            2320f to 1880f, 3120f to 1880f,
            2480f to 2280f, 2960f to 1400f,
            1920f to 2240f, 3360f to 2360f,
        ),
        pickupSpawnPads = pads(
            1920f to 1400f, 2480f to 1360f, 3080f to 1320f,
            1880f to 1740f, 2720f to 1620f, 3420f to 1740f,
            1900f to 2140f, 2400f to 2000f, 3160f to 2000f, 3480f to 2180f,
            2140f to 2440f, 2720f to 2360f, 3100f to 2580f,
            2360f to 1880f, 3000f to 1880f, 2560f to 2100f, 2040f to 1860f, 3380f to 1540f,
        ),
        id = "sunscar-oasis",
        theme = ArenaTheme.Sunscar,
    )

}
