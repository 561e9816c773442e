package io.rennetec.boats

/**
 * A selectable player boat: its id, display text, accent colour, 3D model at [resource],
 * how that model is fitted ([fit]) and the level at which it unlocks.
 */
enum class Boat(
    /** Stable, lowercase id of the boat. */
    val id: String,
    val label: String,
    val tagline: String,
    val premium: Boolean,
    val accentArgb: Int,
    /** Model file path. */
    val resource: String,
    /** Facing, waterline sink and footprint of the model. */
    val fit: BoatFit,
    /** The profile level at which this boat becomes available. */
    val unlockLevel: Int = 1,
) {
    Riptide(
        "riptide", "RIPTIDE", "Blue-and-white runabout. The all-rounder.", false,
        0xFF1EA8FF.toInt(), "files/boats/riptide.glb",
        fit = BoatFit(bow = BowAxis.PositiveZ, sink = 8f),
    ),
    Sunskipper(
        "sunskipper", "SUNSKIPPER", "Twin-hull sun cat on two outboards.", false,
        0xFFFFCF3A.toInt(), "files/boats/sunskipper.glb",
        fit = BoatFit(bow = BowAxis.PositiveZ, sink = 7f),
        unlockLevel = 3,
    ),
    Blaze(
        "blaze", "BLAZE", "Low orange racer with a jet drive.", false,
        0xFFFF6A14.toInt(), "files/boats/blaze.glb",
        fit = BoatFit(bow = BowAxis.PositiveZ, sink = 6f),
        unlockLevel = 6,
    ),
    ReefRunner(
        "reef-runner", "REEF RUNNER", "Mint rescue RIB. Built to take a knock.", false,
        0xFF3DE0A8.toInt(), "files/boats/reefrunner.glb",
        fit = BoatFit(bow = BowAxis.PositiveZ, sink = 9f),
        unlockLevel = 10,
    ),
    Eclipse(
        "eclipse", "ECLIPSE", "Obsidian-and-gold interceptor.", true,
        0xFFE9C46A.toInt(), "files/boats/eclipse.glb",
        fit = BoatFit(bow = BowAxis.PositiveZ, sink = 8f),
    ),
    /**
     * The only hull whose model bow lies along negative X; the others face positive Z.
     */
    ImperialTide(
        "imperial-tide", "IMPERIAL TIDE", "Pearl, royal purple and champagne gold.", true,
        0xFF9B5CFF.toInt(), "files/boats/imperialtide.glb",
        fit = BoatFit(bow = BowAxis.NegativeX, sink = 9f),
    );

    companion object {
        val default: Boat = Riptide
        fun fromId(id: String): Boat {
            val wanted = id.trim()
            // Matching trims and ignores case; any unknown or blank id yields default rather than
            // failing.
            return entries.firstOrNull { it.id.equals(wanted, ignoreCase = true) } ?: default
        }
        /**
         * Lets callers tell a real match from the fallback that fromId hides.
         */
        fun isKnownId(id: String): Boolean = entries.any { it.id.equals(id.trim(), ignoreCase = true) }
        /**
         * Computed on each access from entries, so a new entry's premium flag decides its list.
         */
        val free: List<Boat> get() = entries.filter { !it.premium }
        val premium: List<Boat> get() = entries.filter { it.premium }

        /**
         * Deal boats for [seatCount] seats. Every human's chosen hull is dealt first (in seat
         * order, unknown ids falling back to [default]); any spare seats are filled from the hulls
         * no human picked (or all hulls if every one was picked), cycled if there are more seats.
         */
        fun seatBoatIds(seatCount: Int, humanBoatIds: List<String>): List<String> {
            val humans = humanBoatIds.map { fromId(it).id }
            val all = entries.map { it.id }
            // If humans picked every hull, spare falls back to all hulls so the modulo below never
            // divides by zero.
            val spare = all.filterNot { humans.contains(it) }.ifEmpty { all }
            // A negative seat count yields an empty list instead of throwing.
            val n = seatCount.coerceAtLeast(0)
            // Example: 4 seats, humans ["blaze", "eclipse"] gives blaze, eclipse, riptide,
            // sunskipper. Humans beyond seatCount are dropped.
            return List(n) { i ->
                if (i < humans.size) humans[i] else spare[(i - humans.size) % spare.size]
            }
        }
    }
}

/**
 * Float form of pi, avoiding Double to Float conversions in float maths.
 */
private const val PI_F = 3.1415927f
