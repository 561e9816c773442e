/*
 * Four axis-aligned headings. next() steps through them in declaration order and wraps from
 * NegativeZ back to PositiveX. byName matches enum names, ignoring case.
 */
package io.rennetec.game

// Heading along one of the world's horizontal axes.
enum class Heading(val dx: Float, val dz: Float, val label: String) {
    PositiveX(1f, 0f, "East"),
    PositiveZ(0f, 1f, "South"),
    NegativeX(-1f, 0f, "West"),
    NegativeZ(0f, -1f, "North");

    fun next(): Heading = entries[(ordinal + 1) % entries.size]

    val direction: Vector2 get() = Vector2(dx, dz)

    companion object {
        fun byName(name: String): Heading? = entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}
