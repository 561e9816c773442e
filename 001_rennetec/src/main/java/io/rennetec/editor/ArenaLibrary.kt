package io.rennetec.editor

import io.rennetec.game.ArenaCodec
import io.rennetec.game.ArenaDefinition
import io.rennetec.game.ArenaLayout

/**
 * The editor's façade over [ArenaStore]: where saved maps come from and where
 * they go.
 */
object ArenaLibrary {

    /** Encode and persist; returns an error message, or null on success. */
    fun save(definition: ArenaDefinition, name: String): String? {
        // Trimming makes a whitespace-only name count as empty and stores "  Dock " as "Dock".
        val clean = name.trim()
        if (clean.isEmpty()) return "Give the map a name first"
        // The store's own error message, or null, is returned unchanged.
        return ArenaStore.write(clean, ArenaCodec.encode(definition))
    }

    /** Decode a saved map, or null if it is missing or no longer decodes. */
    fun load(name: String): ArenaDefinition? =
        ArenaStore.read(name)
            ?.let { ArenaCodec.decode(it).getOrNull() }

    /** Like [load], but says *why* it failed. */
    fun open(name: String): Result<ArenaDefinition> =
        ArenaStore.read(name)
            ?.let(ArenaCodec::decode)
            ?: Result.failure(IllegalArgumentException("""No saved map called "$name""""))

    /**
     * Activate the map selected in [ArenaStore], if there is one and it still
     * loads; otherwise leave [ArenaLayout] untouched.
     */
    fun applySavedSelection() {
        // With no selection, the current layout stays active.
        val name = ArenaStore.activeName ?: return
        // A selected map that is missing or no longer decodes is skipped silently rather than
        // reported.
        val definition = load(name) ?: return
        ArenaLayout.activate(definition)
    }

    /**
     * The arena to put in front of offline play: empty while a saved map is
     * active, and [menuArenaId] otherwise.
     */
    fun arenaIdForOfflinePlay(menuArenaId: String): String =
        if (ArenaStore.activeName != null) "" else menuArenaId
}
