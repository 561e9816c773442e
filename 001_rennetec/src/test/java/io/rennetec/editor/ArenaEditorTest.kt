/*
 * Exercises ArenaEditor on the starter arena. It checks that adding, gesture-grouped moves, undo,
 * redo, copy and paste keep pit indices and positions consistent. It checks that deleting a
 * selection removes only the chosen removable items. It checks that validation flags an undrivable
 * spawn and too few spawns.
 */
package io.rennetec.editor

import io.rennetec.game.Vector2
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ArenaEditorTest {
    @Test
    fun editSessionAddsMovesUndoesAndPastes() {
        val editor = ArenaEditor(starterArena())
        val pit = editor.add(ArenaItemKind.Pit, Vector2(990f, 990f))
        // The new pit takes index 0, and the later indices in this test follow from it.
        assertEquals(ArenaItem.Pit(0), pit)
        // One drag is one undo step, however many moves it makes.
        editor.beginGesture()
        editor.moveTo(pit, Vector2(1500f, 1200f))
        editor.moveTo(pit, Vector2(2010f, 1500f))
        editor.endGesture()
        assertEquals(Vector2(2010f, 1500f), editor.centerOf(pit))
        // Undo goes back to the position before the gesture, skipping the middle move.
        editor.undo()
        assertEquals(Vector2(990f, 990f), editor.centerOf(pit))
        editor.redo()
        assertEquals(Vector2(2010f, 1500f), editor.centerOf(pit))

        editor.copySelection()
        // Copying and pasting the pit that is selected at this point gives a new pit at index 1,
        // centred on the paste point.
        assertEquals(listOf<ArenaItem>(ArenaItem.Pit(1)), editor.paste(Vector2(3000f, 600f)))
        assertEquals(Vector2(3000f, 600f), editor.centerOf(ArenaItem.Pit(1)))
        // Undo removes only the pasted pit. The editor stays dirty because of the earlier edits.
        editor.undo()
        assertEquals(1, editor.definition.hazardPits.size)
        assertTrue(editor.isDirty)
    }

    @Test
    fun deletingASelectionRemovesExactlyThosePiecesAndKeepsFixedOnes() {
        val editor = ArenaEditor(starterArena())
        // Three pits get indices 0 to 2, and the third is the one that must survive.
        listOf(600f, 1500f, 2400f).forEach { editor.add(ArenaItemKind.Pit, Vector2(it, 600f)) }
        val kept = editor.definition.hazardPits[2]
        editor.select(ArenaItem.Pit(0))
        editor.toggleSelection(ArenaItem.Pit(1))
        // The plaza is added to the selection but must stay unchanged after removal.
        editor.toggleSelection(ArenaItem.Plaza)
        editor.removeSelected()
        assertEquals(listOf(kept), editor.definition.hazardPits)
        assertEquals(starterArena().plaza, editor.definition.plaza)
    }

    @Test
    fun validationFlagsAnUnplayableMap() {
        val editor = ArenaEditor(starterArena())
        // The starter arena begins valid, so any violation found later comes from the two edits.
        assertEquals(emptyList(), editor.violations)
        // Moving spawn 0 to the corner and removing spawn 5 cause the two expected violations.
        editor.moveTo(ArenaItem.Spawn(0), Vector2(60f, 60f))
        editor.remove(ArenaItem.Spawn(5))
        val found = editor.violations
        assertTrue(found.any { it.startsWith("opening[0]") && "not drivable" in it }, found.toString())
        assertTrue("only 5 opening spawns for 6 karts" in found, found.toString())
    }
}
