package io.rennetec.render.gpu

import io.rennetec.game.GameSnapshot
import io.rennetec.render.Camera3D
import io.rennetec.render.SplitScreen
import io.rennetec.render.viewedBy

/**
 * Overview fog starts and ends far past the default 1,800 to 6,200 range, so the whole map stays
 * visible from above.
 */
private const val OVERVIEW_FOG_START = 8_500f
private const val OVERVIEW_FOG_END = 18_000f

/**
 * Turns one split-screen snapshot into one frame per pane.
 *
 * A pane *is* the viewed-by snapshot, so its frame and its snapshot always
 * come from the same player.
 */
fun GpuSceneFactory.createSplitPanes(snapshot: GameSnapshot, viewers: List<Int>): List<SplitPane> {
    // One extra slot covers the possible overview pane.
    val panes = ArrayList<SplitPane>(viewers.size + 1)
    viewers.forEach { kartId ->
        val view = snapshot.viewedBy(kartId)
        panes += SplitPane(createFrame(view, null), view)
    }
    if (SplitScreen.hasOverview(viewers.size)) {
        // The overview flies over the whole map, so it follows no driver:
        // no kart is marked as the player and no kart is viewed.
        val karts = snapshot.karts.map { kart ->
            if (kart.isPlayer) kart.copy(isPlayer = false) else kart
        }
        // An id of -1 marks that no kart is viewed, matching the cleared player flags above.
        val spectator = snapshot.copy(karts = karts, localKartId = -1)
        val frame = createFrame(spectator, Camera3D.arenaOverview())
        panes += SplitPane(
            frame = frame.copy(
                environment = frame.environment.copy(
                    fogStart = OVERVIEW_FOG_START,
                    fogEnd = OVERVIEW_FOG_END,
                ),
            ),
            snapshot = spectator,
            overview = true,
        )
    }
    return panes
}
