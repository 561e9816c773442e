/*
 * Gamer tags are tidied by edit and clean, checked by validationMessage, and replaced with
 * FALLBACK by normalize when invalid. Validity means the cleaned tag is non-blank and neither the
 * raw nor the cleaned text is blocked by GamerTagModeration.
 */
package io.rennetec.settings

import kotlin.random.Random

/** Gamer-tag rules: editing, cleaning, validation and random tags. */
object GamerTags {
    const val MAX_LENGTH = 16
    const val FALLBACK = "Skipper"

    private val adjectives = listOf(
        "Salty", "Swift", "Rogue", "Stormy", "Brave", "Wild", "Turbo", "Rapid",
        "Iron", "Golden", "Crimson", "Lucky", "Sneaky", "Mighty", "Frosty",
        "Blazing", "Neon", "Cosmic", "Rowdy", "Choppy",
    )
    private val nouns = listOf(
        "Kraken", "Shark", "Gull", "Marlin", "Anchor", "Wave", "Tide", "Pirate",
        "Skipper", "Barracuda", "Orca", "Corsair", "Squid", "Reef", "Captain",
        "Torpedo", "Puffin", "Narwhal", "Hull", "Buccaneer",
    )

    /** Editing only strips disallowed characters and caps the length; it does not validate. */
    fun edit(raw: String): String = raw
        .filter { it.isLetterOrDigit() || it == ' ' || it == '_' || it == '-' }
        .take(MAX_LENGTH)

    /**
     * pick gets a list size and must return an index below it; tests can pass a fixed picker.
     */
    fun random(pick: (Int) -> Int = { Random.nextInt(it) }): String {
        repeat(8) {
            val tag = adjectives[pick(adjectives.size)] + nouns[pick(nouns.size)]
            if (tag.length <= MAX_LENGTH && isValid(tag)) return tag
        }
        // Reached after eight rejected picks.
        return FALLBACK
    }

    /**
     * For example, "  a!!  b " becomes "a b": trim, strip the "!!", trim again, then collapse the
     * double space.
     */
    fun clean(raw: String): String =
        edit(raw.trim()).trim().replace(Regex(" +"), " ")

    /**
     * Validity is checked on the raw text, which isValid cleans itself.
     */
    fun normalize(raw: String): String =
        raw.takeIf(::isValid)?.let(::clean) ?: FALLBACK

    fun isValid(raw: String): Boolean = validationMessage(raw) == null

    fun validationMessage(raw: String): String? {
        val cleaned = clean(raw)
        return when {
            cleaned.isBlank() -> "Choose a gamer tag first."
            GamerTagModeration.isBlocked(raw) || GamerTagModeration.isBlocked(cleaned) ->
                "Choose another tag. Keep it friendly: no offensive language, threats, personal contact details or staff impersonation."
            else -> null
        }
    }
}
