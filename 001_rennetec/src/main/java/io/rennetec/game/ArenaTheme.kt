/*
 * Defines a fixed set of arena theme presets, each bundling ARGB colours, fog distances and
 * water-surface tuning floats into one immutable value, plus a lookup by string id. Every preset
 * is built in the companion object and collected in shipped, which is the only list fromId
 * searches. Because fromId returns a non-null ArenaTheme, a miss yields Lagoon instead of null.
 * Nothing in the type validates its values, so orderings such as fogStart below fogEnd hold only
 * because each preset is written that way.
 */
package io.rennetec.game

/**
 * Because this is a data class, two themes with equal fields compare equal, and copy() can derive
 * a variant, for example Lagoon.copy(id = "x", fogEnd = 9000f). Such a variant is not in shipped,
 * so fromId("x") still returns Lagoon.
 */
data class ArenaTheme(
    val id: String,
    val tagline: String,
    val dressing: Dressing,
    val oceanArgb: Int,
    val lagoonArgb: Int,
    val pitArgb: Int,
    val deckArgb: Int,
    val turfArgb: Int,
    val turfAltArgb: Int,
    val sandArgb: Int,
    val sandAltArgb: Int,
    val skyTopArgb: Int,
    val skyHorizonArgb: Int,
    val fogArgb: Int,
    val ambientArgb: Int,
    val sunArgb: Int,
    val waterShallowArgb: Int,
    val waterDeepArgb: Int,
    val fogStart: Float,
    val fogEnd: Float,
    val ambientIntensity: Float,
    val rippleStrength: Float,
    val foamIntensity: Float,
    val fresnelStrength: Float,
    val swellScale: Float,
) {
    /**
     * Each of the six presets uses a different Dressing. The enum is carried separately from id,
     * and fromId matches only on id.
     */
    enum class Dressing {
        Tropical,
        Arctic,
        Haunted,
        Magma,
        Jungle,
        Desert,
    }

    /**
     * The presets are created once, when the companion initialises. Properties initialise in
     * declaration order, so shipped has to stay below every preset it lists.
     */
    companion object {
        /**
         * Each ARGB literal here has a full-alpha top byte and exceeds Int.MAX_VALUE, so Kotlin
         * types it as Long. toInt() reinterprets the same bits as a negative Int, and without it
         * the literal would not compile against the Int parameters.
         */
        val Lagoon = ArenaTheme(
            id = "lagoon",
            tagline = "Tropical lagoon FFA",
            dressing = Dressing.Tropical,
            oceanArgb = 0xFF046C9C.toInt(),
            lagoonArgb = 0xFF14B4C8.toInt(),
            pitArgb = 0xFF0B5470.toInt(),
            deckArgb = 0xFFE8B45A.toInt(),
            turfArgb = 0xFF3CEC58.toInt(),
            turfAltArgb = 0xFF4AF868.toInt(),
            sandArgb = 0xFFFFE08A.toInt(),
            sandAltArgb = 0xFFF5D070.toInt(),
            skyTopArgb = 0xFF4EC8FF.toInt(),
            skyHorizonArgb = 0xFFC4F0FF.toInt(),
            fogArgb = 0xFF9EDCF0.toInt(),
            ambientArgb = 0xFFFFF6E8.toInt(),
            sunArgb = 0xFFFFF3C4.toInt(),
            waterShallowArgb = 0xFF4AD4C8.toInt(),
            waterDeepArgb = 0xFF056A82.toInt(),
            fogStart = 2600f,
            fogEnd = 8400f,
            ambientIntensity = 0.88f,
            rippleStrength = 0.44f,
            foamIntensity = 1.30f,
            fresnelStrength = 0.54f,
            swellScale = 1.00f,
        )

        /**
         * Among the presets, this one has the smallest rippleStrength (0.04), foamIntensity (0.16)
         * and swellScale (0.06), and the nearest fogStart (1350).
         */
        val Glacier = ArenaTheme(
            id = "glacier",
            tagline = "Frozen Arctic wilderness",
            dressing = Dressing.Arctic,
            oceanArgb = 0xFF163A58.toInt(),
            lagoonArgb = 0xFFB7DDEC.toInt(),
            pitArgb = 0xFF143A58.toInt(),
            deckArgb = 0xFFD6EAF4.toInt(),
            turfArgb = 0xFFF4FBFF.toInt(),
            turfAltArgb = 0xFFD8E8F4.toInt(),
            sandArgb = 0xFFE8F4FA.toInt(),
            sandAltArgb = 0xFFC4D8E6.toInt(),
            skyTopArgb = 0xFF6AA8D0.toInt(),
            skyHorizonArgb = 0xFFE4F2FF.toInt(),
            fogArgb = 0xFFC8E0F0.toInt(),
            ambientArgb = 0xFFE8F4FF.toInt(),
            sunArgb = 0xFFF2F6FF.toInt(),
            waterShallowArgb = 0xFFD2EEF8.toInt(),
            waterDeepArgb = 0xFF6A9CB8.toInt(),
            fogStart = 1350f,
            fogEnd = 5600f,
            ambientIntensity = 0.78f,
            rippleStrength = 0.04f,
            foamIntensity = 0.16f,
            fresnelStrength = 0.22f,
            swellScale = 0.06f,
        )

        /**
         * Its swellScale of 1.00 matches Lagoon's as the highest in the set, while its
         * ambientIntensity of 0.58 is the lowest.
         */
        val Haunt = ArenaTheme(
            id = "haunt",
            tagline = "Moonlit wreck cove",
            dressing = Dressing.Haunted,
            oceanArgb = 0xFF081428.toInt(),
            lagoonArgb = 0xFF1A3A58.toInt(),
            pitArgb = 0xFF0C1828.toInt(),
            deckArgb = 0xFF5A4638.toInt(),
            turfArgb = 0xFF3A4A38.toInt(),
            turfAltArgb = 0xFF2E3C2E.toInt(),
            sandArgb = 0xFF3A3848.toInt(),
            sandAltArgb = 0xFF2C2A38.toInt(),
            skyTopArgb = 0xFF1A1448.toInt(),
            skyHorizonArgb = 0xFF3A2868.toInt(),
            fogArgb = 0xFF2A2458.toInt(),
            ambientArgb = 0xFFC8D4F0.toInt(),
            sunArgb = 0xFFC8B8FF.toInt(),
            waterShallowArgb = 0xFF3A6A88.toInt(),
            waterDeepArgb = 0xFF0A2040.toInt(),
            fogStart = 1600f,
            fogEnd = 6200f,
            ambientIntensity = 0.58f,
            rippleStrength = 0.22f,
            foamIntensity = 0.55f,
            fresnelStrength = 0.48f,
            swellScale = 1.00f,
        )

        /**
         * The enum constant must be written as Dressing.Magma, because inside the companion the
         * bare name Magma resolves to this preset property.
         */
        val Magma = ArenaTheme(
            id = "magma",
            tagline = "Lava-channel circuit",
            dressing = Dressing.Magma,
            oceanArgb = 0xFF1A0804.toInt(),
            lagoonArgb = 0xFFC45A18.toInt(),
            pitArgb = 0xFFFF6A18.toInt(),
            deckArgb = 0xFF3A2A22.toInt(),
            turfArgb = 0xFF4A3A38.toInt(),
            turfAltArgb = 0xFF3A2C2A.toInt(),
            sandArgb = 0xFF2A1A16.toInt(),
            sandAltArgb = 0xFF221410.toInt(),
            skyTopArgb = 0xFF2A1018.toInt(),
            skyHorizonArgb = 0xFF6A2818.toInt(),
            fogArgb = 0xFF4A1810.toInt(),
            ambientArgb = 0xFFFFD8C0.toInt(),
            sunArgb = 0xFFFFC878.toInt(),
            waterShallowArgb = 0xFFFF8A28.toInt(),
            waterDeepArgb = 0xFF8A1808.toInt(),
            fogStart = 1400f,
            fogEnd = 5600f,
            ambientIntensity = 0.62f,
            rippleStrength = 0.20f,
            foamIntensity = 0.40f,
            fresnelStrength = 0.38f,
            swellScale = 0.85f,
        )

        /**
         * turfArgb and skyTopArgb repeat Lagoon's literals rather than referencing them, so
         * editing Lagoon does not change Jungle.
         */
        val Jungle = ArenaTheme(
            id = "jungle",
            tagline = "Emerald jungle lagoon",
            dressing = Dressing.Jungle,
            oceanArgb = 0xFF02160E.toInt(),
            lagoonArgb = 0xFF053820.toInt(),
            pitArgb = 0xFF02140C.toInt(),
            deckArgb = 0xFF8A6238.toInt(),
            turfArgb = 0xFF3CEC58.toInt(),
            turfAltArgb = 0xFF2E9A3C.toInt(),
            sandArgb = 0xFF2E6A28.toInt(),
            sandAltArgb = 0xFF245820.toInt(),
            skyTopArgb = 0xFF4EC8FF.toInt(),
            skyHorizonArgb = 0xFFC8EED8.toInt(),
            fogArgb = 0xFF5A9A68.toInt(),
            ambientArgb = 0xFFFFF6E0.toInt(),
            sunArgb = 0xFFFFF0C4.toInt(),
            waterShallowArgb = 0xFF145A32.toInt(),
            waterDeepArgb = 0xFF02180E.toInt(),
            fogStart = 1800f,
            fogEnd = 6200f,
            ambientIntensity = 0.90f,
            rippleStrength = 0.22f,
            foamIntensity = 0.48f,
            fresnelStrength = 0.14f,
            swellScale = 0.58f,
        )

        /**
         * The fog band here spans 5800 − 1450 = 4350, against 8400 − 2600 = 5800 for Lagoon. Its
         * ambientIntensity of 0.96 is the highest of the presets.
         */
        val Sunscar = ArenaTheme(
            id = "sunscar",
            tagline = "Desert canyon oasis",
            dressing = Dressing.Desert,
            oceanArgb = 0xFF8A5A28.toInt(),
            lagoonArgb = 0xFF1AA898.toInt(),
            pitArgb = 0xFF0E5A58.toInt(),
            deckArgb = 0xFFD4A05A.toInt(),
            turfArgb = 0xFF6CB04A.toInt(),
            turfAltArgb = 0xFF5A943C.toInt(),
            sandArgb = 0xFFE8C878.toInt(),
            sandAltArgb = 0xFFD4A04A.toInt(),
            skyTopArgb = 0xFFFFC878.toInt(),
            skyHorizonArgb = 0xFFFFE8C4.toInt(),
            fogArgb = 0xFFE8C890.toInt(),
            ambientArgb = 0xFFFFF0D8.toInt(),
            sunArgb = 0xFFFFE8A0.toInt(),
            waterShallowArgb = 0xFF5ED4C4.toInt(),
            waterDeepArgb = 0xFF0E7A78.toInt(),
            fogStart = 1450f,
            fogEnd = 5800f,
            ambientIntensity = 0.96f,
            rippleStrength = 0.28f,
            foamIntensity = 0.52f,
            fresnelStrength = 0.34f,
            swellScale = 0.42f,
        )

        /**
         * All ids are distinct lowercase strings, so the list order only sets the scan order. For
         * example, fromId("Haunt") compares against each id in turn, ignoring case, and stops at
         * Haunt. A new preset has to be added to this list, or fromId will never return it.
         */
        val shipped: List<ArenaTheme> =
            listOf(Lagoon, Glacier, Haunt, Magma, Jungle, Sunscar)

        // Case-insensitive lookup; unknown ids fall back to Lagoon.
        fun fromId(id: String): ArenaTheme =
            shipped.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: Lagoon
    }
}
