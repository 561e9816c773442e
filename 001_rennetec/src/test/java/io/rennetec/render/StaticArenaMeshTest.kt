/*
 * Builds a StaticArenaMesh for every shipped arena in every shipped theme. It checks which water
 * kinds the quads carry and the swell energy of the water field. Each arena is activated first
 * because ArenaLayout's grid queries below read the active arena. The finally block restores the
 * previous arena for other tests.
 */
package io.rennetec.render

import io.rennetec.editor.starterArena
import io.rennetec.game.ArenaLayout
import io.rennetec.game.ArenaRoster
import io.rennetec.game.ArenaTheme
import io.rennetec.render.water.WaterShaping
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class StaticArenaMeshTest {
    @Test
    fun everyShippedArenaBuildsInEveryTheme() {
        val previous = ArenaLayout.active
        try {
            for (arena in ArenaRoster.shipped) for (theme in ArenaTheme.shipped) {
                ArenaLayout.activate(arena.copy(theme = theme))
                val mesh = StaticArenaMesh(arena.solidObstacles)
                val kinds = mesh.quads.map { it.water }.toSet()
                assertTrue(kinds.containsAll(listOf(WaterShaping.None, WaterShaping.OpenSea, WaterShaping.Lagoon)), "${arena.id}/${theme.id}: $kinds")
                // A Vortex quad must appear exactly when the arena has whirlpools.
                assertEquals(arena.whirlpools.isNotEmpty(), WaterShaping.Vortex in kinds)
                // Open sea beyond the grid swells fully; dry land does not.
                assertEquals(1f, mesh.waterField.energyAt(-600f, -600f))
                // Finds the first Turf cell, scanning column by column, to probe a dry point.
                val (ix, iz) = (0 until ArenaLayout.COLS).flatMap { x -> (0 until ArenaLayout.ROWS).map { x to it } }
                    .first { (x, z) -> ArenaLayout.cellKinds[x][z] == ArenaLayout.CellKind.Turf }
                assertEquals(0f, mesh.waterField.energyAt(ArenaLayout.cellCenterX(ix), ArenaLayout.cellCenterZ(iz)))
            }
            // The editor's starter map has no pods, so no lighthouse rock; a test drive must still build it.
            ArenaLayout.activate(starterArena())
            assertTrue(StaticArenaMesh(ArenaLayout.solidObstacles).quads.isNotEmpty())
        } finally {
            ArenaLayout.activate(previous)
        }
    }
}
