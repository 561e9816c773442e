/*
 * Checks RoomCodes normalization, allocation of an unused code, and failure when every code counts
 * as taken.
 */
package io.rennetec.net

import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class RoomCodesTest {
    @Test
    fun codesAreNormalizedAndAllocatedFree() {
        // Case, surrounding spaces and the dash do not survive normalization, and the trailing
        // "1o" is not kept.
        assertEquals("AB2C", RoomCodes.normalize(" ab-2c1o "))
        val taken = setOf("AAAA")
        val code = RoomCodes.generate({ it in taken }, Random(1))
        assertTrue(RoomCodes.isValid(code) && code !in taken)
        // A predicate that calls every code taken makes generate throw IllegalStateException.
        assertFailsWith<IllegalStateException> { RoomCodes.generate({ true }) }
    }
}
