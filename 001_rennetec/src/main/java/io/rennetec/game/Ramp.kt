/*
 * Describes an axis-aligned ramp rectangle that rises along its heading. Progress along the run
 * drives the surface height, and slice turns a progress range into an obstacle rectangle.
 */
package io.rennetec.game

data class Ramp(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val heading: Heading = Heading.PositiveX,
    val riseHeight: Float = GameConstants.RAMP_DEFAULT_RISE
) {
    fun contains(position: Vector2): Boolean =
        rectContains(x, y, width, height, position)

    val centerX: Float get() = x + width * 0.5f
    val centerZ: Float get() = y + height * 0.5f
    val runLength: Float get() = if (heading.dx != 0f) width else height

    // Fraction of the ramp climbed at the given position, from 0 at the foot to 1 at the top.
    fun progressAt(position: Vector2): Float{
        // Progress is measured from the low edge, so for NegativeX with x=10, width=20 and
        // position.x=15, progress is (30-15)/20 = 0.75.
        val axisProgress = when(heading){
            Heading.PositiveX -> (position.x - x) / width
            Heading.NegativeX -> (x + width - position.x) / width
            Heading.PositiveZ -> (position.y - y) / height
            Heading.NegativeZ -> (y + height - position.y) / height
        }
        return axisProgress.coerceIn(0f, 1f)
    }

    fun surfaceHeightAt(position: Vector2): Float{
        // Positions outside the footprint count as flat ground.
        if(!contains(position)) return 0f
        return riseHeight * progressAt(position)
    }

    // Obstacle covering the part of the ramp between progress `from` and `to`.
    fun slice(from: Float, to: Float): Obstacle{
        val ascending = heading.dx > 0f || heading.dz > 0f
        // Descending headings mirror the range: NegativeX with from=0.2 and to=0.5 covers 0.5 to
        // 0.8 of the width measured from x.
        val low = if(ascending) from else 1f - to
        val high = if(ascending) to else 1f - from
        return if(heading.dx != 0f){
            Obstacle(x + width * low, y, width * (high - low), height)
        }else{
            Obstacle(x, y + height * low, width, height * (high - low))
        }
    }

    /**
     * Rise per unit of run; a zero-length run yields 0 instead of dividing.
     */
    val slope: Float
        get() = if(runLength > 0f) riseHeight / runLength else 0f
}
