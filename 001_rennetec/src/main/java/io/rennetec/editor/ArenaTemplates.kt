package io.rennetec.editor

import io.rennetec.game.ArenaDefinition
import io.rennetec.game.ArenaLayout
import io.rennetec.game.Obstacle
import io.rennetec.game.Vector2

/**
 * A ready-made map for the editor to start from: a blob island with an obstacle, a bridge, six
 * spawn points and a grid of crates.
 */
fun starterArena(name: String = "New Map"): ArenaDefinition {
    // The same six points are used as opening spawns and respawn pads.
    val spawns = listOf(
        Vector2(1200f, 900f), Vector2(4560f, 900f),
        Vector2(1200f, 2940f), Vector2(4560f, 2940f),
        Vector2(900f, 1920f), Vector2(4860f, 1920f)
    )
    // Five columns by three rows give fifteen crates, from (1400, 1200) to (4360, 2640).
    val crates = listOf(1400f, 2140f, 2880f, 3620f, 4360f).flatMap { x ->
        listOf(1200f, 1920f, 2640f).map { z -> Vector2(x, z) }
    }

    return ArenaDefinition(
        name = name,
        plaza = ArenaLayout.Blob(
            centerX = 2880f,
            centerZ = 1920f,
            halfX = 2300f,
            halfZ = 1450f,
            cornerRadius = 500f
        ),
        pier = Obstacle(5180f, 1800f, 280f, 240f),
        coastBand = 160f,
        pods = emptyList(),
        hazardPits = emptyList(),
        bridge = ArenaLayout.BridgeDescriptor(
            2880f,
            384f,
            1760f,
            1820f,
            2020f,
            2080f,
            180f,
            56f
        ),
        boostPads = emptyList(),
        helipadCenter = Vector2(1200f, 1000f),
        openingSpawns = spawns,
        respawnPads = spawns,
        pickupSpawnPads = crates
    )
}
