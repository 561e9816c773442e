/*
 * Rejects gamer tags that contain contact details, long digit runs, offensive roots or words, or
 * reserved staff and brand names. isBlocked folds look-alike characters to ASCII letters and joins
 * the letter runs into one compact string. It then tests that string in three forms, so separators
 * and repeated letters do not hide a match.
 */
package io.rennetec.settings

internal object GamerTagModeration {
    /**
     * Matched as substrings, so they are caught inside longer names.
     */
    private val roots = listOf(
        "fuck", "motherfuk", "nigger", "nigga", "faggot",
        "porn", "hentai", "heilhitler", "whitepower", "killall", "gasjews",
    )
    /**
     * Matched only as a whole token or a whole variant.
     */
    private val words = setOf(
        "shit", "bitch", "cunt", "dick", "cock", "pussy", "penis", "vagina",
        "rape", "rapist", "slut", "whore", "nazi", "kys", "suicide",
        "chutiya", "chutia", "madarchod", "bhenchod", "behenchod", "bhosdi",
        "gaand", "gandu",
    )
    private val reserved = setOf(
        "admin", "administrator", "moderator", "mod", "staff", "support",
        "developer", "dev", "official", "boatbrawl", "xcelaudit",
    )

    fun isBlocked(raw: String): Boolean {
        val lower = raw.lowercase()
        if ('@' in lower || lower.contains("http") || lower.contains("www")) return true
        if (Regex("(?:[0-9][ _-]*){10,}").containsMatchIn(lower)) return true

        val normalized = lower.map { fold(it) }.joinToString("")
        val tokens = normalized.split(Regex("[^a-z]+")).filter { it.isNotEmpty() }
        val compact = tokens.joinToString("")
        val collapsed = compact.replace(Regex("(.)\\1+"), "$1")
        // deadDoubled shrinks runs of three or more letters to two, so a real double letter
        // survives where collapsed loses it: "faggggot" becomes "faggot", not "fagot".
        val deadDoubled = compact.replace(Regex("(.)\\1{2,}"), "$1$1")
        val variants = listOf(compact, collapsed, deadDoubled)

        if (variants.any { token -> roots.any { token.contains(it) } }) return true
        if (tokens.any { it in words }) return true
        if (variants.any { it in words || it in reserved }) return true
        // Runs on the unfolded text and matches a staff word after the start or a non-letter and
        // before a digit or the end, e.g. "team_admin".
        if (Regex("(?:^|[^a-z])(?:admin|administrator|moderator|staff|support|developer|official)(?:[0-9]|$)").containsMatchIn(lower)) return true
        if (compact.startsWith("boatbrawl") || compact.startsWith("xcelaudit")) return true
        return false
    }

    private fun fold(c: Char): Char = when (c) {
        '0', 'ò', 'ó', 'ô', 'õ', 'ö', 'ο', 'о' -> 'o'
        '1', '!', 'ì', 'í', 'î', 'ï', 'і' -> 'i'
        '3', 'è', 'é', 'ê', 'ë', 'е' -> 'e'
        '4', '@', 'à', 'á', 'â', 'ã', 'ä', 'а' -> 'a'
        '5', '$', 'ѕ' -> 's'
        '7', 'т' -> 't'
        'ç', 'с' -> 'c'
        'ù', 'ú', 'û', 'ü', 'υ' -> 'u'
        'к' -> 'k'
        'р' -> 'p'
        'х' -> 'x'
        else -> c
    }
}
