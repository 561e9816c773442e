/*
 * Picks kart spawn points and offers rectangle containment tests. randomSpawn samples random
 * points against drivability, padded obstacles and spacing from existing points, then falls back
 * to the usable fixed pad farthest from them.
 */
package io.rennetec.game

import kotlin.random.Random

internal val DEFAULT_RACER_NAMES = listOf(
    "YOU",
    "NOVA",
    "BOLT",
    "RIFT",
    "EMBER",
    "PIXEL",
    "CORAL",
    "SURGE",
)

/**
 * With existing empty, every pad scores Float.MAX_VALUE, so the first usable pad in list order
 * wins; if no pad is usable, error throws IllegalStateException.
 */
fun randomSpawn(rng: Random, obstacles: List<Obstacle>, existing: List<Vector2>): Vector2 {
    // Bounded to 96 tries; each try draws two floats, so a seeded rng repeats its spawns.
    for (attempt in 0 until 96) {
        val candidate = Vector2(
            rng.nextFloat() * 5560f + 100f,
            rng.nextFloat() * 3640f + 100f,
        )
        // Radius 44 pads both the drivability and obstacle checks; the 180-unit spacing applies
        // only to random candidates, never to the fallback pads.
        if (
            ArenaLayout.isCircleDrivable(candidate, 44f) &&
            existing.none { it.distanceTo(candidate) < 180f } &&
            obstacles.none { it.contains(candidate, 44f) }
        ) {
            return candidate
        }
    }

    // No random point worked: pick the usable fixed pad farthest from every existing spawn.
    return listOf(
        GameConstants.designToWorld(1300f, 1650f),
        GameConstants.designToWorld(2100f, 2100f),
        GameConstants.designToWorld(2700f, 1250f),
        GameConstants.designToWorld(3300f, 1800f),
        GameConstants.designToWorld(3900f, 1500f),
        GameConstants.designToWorld(4700f, 1900f),
    )
        .filter { candidate ->
            ArenaLayout.isCircleDrivable(candidate, 44f) &&
                obstacles.none { it.contains(candidate, 44f) }
        }
        .maxByOrNull { candidate ->
            existing.minOfOrNull { it.distanceTo(candidate) } ?: Float.MAX_VALUE
        }
        ?: error("Arena has no valid random-spawn fallback pad")
}

// True when the point lies inside the obstacle's rectangle grown by padding on every side.
private fun Obstacle.contains(point: Vector2, padding: Float = 0f): Boolean =
    point.x in (x - padding)..(x + width + padding) &&
        point.y in (y - padding)..(y + height + padding)

// Inclusive on all four edges, like BoostPad.contains.
internal fun rectContains(x: Float, y: Float, width: Float, height: Float, position: Vector2): Boolean =
    position.x >= x && position.x <= x + width && position.y >= y && position.y <= y + height
