/*
 * Resolves an arena id to a classpath resource, reads it whole as UTF-8 text and decodes it with
 * ArenaCodec, turning a decode failure into null.
 */
package io.rennetec.game

/**
 * Arena files shipped with the game's resources, read synchronously because [ArenaRoster] loads
 * them inside `lazy`. A missing or unreadable file gives null, and the roster builds the arena
 * from code instead.
 */
internal object ShippedArenaFiles {
    private const val DIRECTORY = "/composeResources/io.rennetec.resources/files/arenas/"

    fun load(id: String): ArenaDefinition? =
        ShippedArenaFiles::class.java.getResourceAsStream("$DIRECTORY$id.arena")
            ?.use { it.readBytes().decodeToString() }
            ?.let { ArenaCodec.decode(it).getOrNull() }
}
