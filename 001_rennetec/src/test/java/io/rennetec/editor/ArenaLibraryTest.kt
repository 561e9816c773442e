/*
 * Saves an edited map through ArenaLibrary, reads it back and checks how ArenaStore lists,
 * activates and deletes maps, all inside a temporary home directory. Pointing user.home at that
 * folder keeps every file the test writes out of the real home. The test also changes the
 * process-wide ArenaLayout.active, so the finally block restores both the home property and the
 * arena and then deletes the folder.
 */
package io.rennetec.editor

import io.rennetec.game.ArenaLayout
import io.rennetec.game.Vector2
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ArenaLibraryTest {
    @Test
    fun savedMapLoadsBackEqualAndBrokenFilesSayWhy() {
        val home = Files.createTempDirectory("arenas").toFile()
        val previousHome = System.getProperty("user.home")
        val previousArena = ArenaLayout.active
        System.setProperty("user.home", home.path)
        try {
            val editor = ArenaEditor(starterArena("Dock"))
            // Placing one item of every ArenaItemKind at the same point means the round trip has
            // to carry every item kind.
            ArenaItemKind.entries.forEach { editor.add(it, Vector2(2880f, 1920f)) }
            val map = editor.definition
            // A name made only of spaces gets a non-null answer. " Dock " gets null, and the list
            // then shows "Dock", so the saved name is trimmed.
            assertNotNull(ArenaLibrary.save(map, "  "))
            assertNull(ArenaLibrary.save(map, " Dock "))
            assertEquals(listOf("Dock"), ArenaStore.list())
            assertEquals(map, ArenaLibrary.open("Dock").getOrThrow())

            // The active map is what a restart activates.
            ArenaStore.activeName = "Dock"
            ArenaLibrary.applySavedSelection()
            assertEquals(map, ArenaLayout.active)
            assertEquals("", ArenaLibrary.arenaIdForOfflinePlay("arctic-vale"))

            // A file holding only a format field is written straight into the store folder. load
            // then gives null, while open names the first missing field.
            File(home, ".rennetec/arenas/Broken.arena").writeText("{\"format\": 1}")
            assertNull(ArenaLibrary.load("Broken"))
            assertEquals("Missing \"bridge\"", ArenaLibrary.open("Broken").exceptionOrNull()?.message)
            assertTrue(ArenaLibrary.open("Nowhere").exceptionOrNull()!!.message!!.contains("No saved map"))

            // Deleting the map that is marked active also clears activeName.
            ArenaStore.delete("Dock")
            assertNull(ArenaStore.activeName)
            assertEquals(listOf("Broken"), ArenaStore.list())
        } finally {
            System.setProperty("user.home", previousHome)
            ArenaLayout.activate(previousArena)
            home.deleteRecursively()
        }
    }
}
