/*
 * Converts world X/Z positions to screen offsets by scaling and then adding the origin; toWorld
 * undoes both steps and returns z as the vector's y.
 */
package io.rennetec.ui.editor

import androidx.compose.ui.geometry.Offset
import io.rennetec.game.Vector2

/** Maps world X/Z coordinates to screen space and back. */
internal data class MapProjection(
    val originX: Float,
    val originY: Float,
    val scale: Float
) {
    fun toScreen(x: Float, z: Float): Offset {
        return Offset(originX + x * scale, originY + z * scale)
    }

    fun toScreen(point: Vector2): Offset {
        return toScreen(point.x, point.y)
    }

    /**
     * With scale 2 and origin (10,10), screen (30,50) gives world (10,20); a zero scale gives
     * infinite or NaN values.
     */
    fun toWorld(offset: Offset): Vector2 {
        return Vector2(
            (offset.x - originX) / scale,
            (offset.y - originY) / scale
        )
    }

    fun length(worldUnits: Float): Float {
        return worldUnits * scale
    }
}
