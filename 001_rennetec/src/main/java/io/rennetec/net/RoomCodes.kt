package io.rennetec.net

import kotlin.random.Random

/**
 * Short room codes players read out and type into the join field.
 *
 * Uppercase A-Z plus digits 2-9, without the look-alikes I, O, 0 and 1:
 * 32 symbols over 4 characters.
 */
object RoomCodes {
    const val LENGTH = 4
    const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** Canonical form of user input: trimmed, uppercased, characters outside [ALPHABET] dropped. */
    fun normalize(raw: String): String = raw.trim().uppercase()
        .filter { it in ALPHABET }
        .take(LENGTH)

    fun isValid(code: String): Boolean =
        code.length == LENGTH && code.all { it in ALPHABET }

    /** Draws codes until [taken]'s predicate is false. Bounded so a pathological
     * predicate can never hang the server. */
    fun generate(taken: (String) -> Boolean, random: Random = Random.Default): String {
        // At most 64 draws; with 32^4 = 1,048,576 codes this only fails when nearly every code is
        // taken.
        repeat(64) {
            val code = buildString(LENGTH) {
                repeat(LENGTH) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
            }
            if (!taken(code)) return code
        }
        // Throws IllegalStateException, so callers must handle allocation failure.
        error("could not allocate a free room code")
    }
}
