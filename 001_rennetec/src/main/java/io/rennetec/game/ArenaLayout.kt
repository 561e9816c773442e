/*
 * Holds which arena definition is active and forwards nearly every layout query to it, falling
 * back to ArenaRoster.beaconBay until activate has been called. It also defines geometry shared by
 * all arenas: a bridge descriptor that validates its own Z ordering and gives elliptical arch
 * profiles, a rounded-rectangle Blob with a signed distance, cell kinds with elevations, and a
 * grid of 96 by 64 cells of 60 units each. Each activate call bumps revision, so callers can
 * compare it to tell that the arena has changed.
 */
package io.rennetec.game

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/** Facade that forwards layout queries to the currently active arena definition. */
object ArenaLayout {
    data class BridgeDescriptor(
        val centerX: Float,
        val width: Float,
        val northRampStartZ: Float,
        val northDeckStartZ: Float,
        val southDeckEndZ: Float,
        val southRampEndZ: Float,
        val deckHeight: Float,
        val edgeWidth: Float,
        val enabled: Boolean = true,
    ) {
        /**
         * Checks run only for enabled bridges, so a disabled descriptor may carry any values. The
         * Z marks must rise from north ramp through deck to south ramp, and the width must exceed
         * both edges so the safe lane between them stays positive.
         */
        init {
            if (enabled) {
                require(width > edgeWidth * 2f)
                require(northRampStartZ < northDeckStartZ)
                require(northDeckStartZ < southDeckEndZ)
                require(southDeckEndZ < southRampEndZ)
                require(deckHeight > 0f)
            }
        }
        val minX: Float get() = centerX - width * 0.5f
        val maxX: Float get() = centerX + width * 0.5f
        val safeMinX: Float get() = minX + edgeWidth
        val safeMaxX: Float get() = maxX - edgeWidth
        val innerRadiusX: Float get() = (safeMaxX - safeMinX) * 0.5f
        /**
         * The arch opening is the deck height less ARCH_THICKNESS, but never under 55% of the
         * deck. With deckHeight 40 that gives max(16, 22) = 22.
         */
        val innerRadiusY: Float get() = (deckHeight - ARCH_THICKNESS).coerceAtLeast(deckHeight * 0.55f)
        val outerRadiusX: Float get() = width * 0.5f
        val outerRadiusY: Float get() = deckHeight
        val spanStartZ: Float get() = northRampStartZ
        val spanEndZ: Float get() = southRampEndZ

        /**
         * Both report a flat surface for any position: height 0 and a zero gradient.
         */
        fun surfaceHeightAt(position: Vector2): Float = 0f
        fun surfaceGradientAt(position: Vector2): Vector2 = Vector2()
        /**
         * The whole circle must lie between the safe X edges and within the ramp-to-ramp Z span,
         * with position.y read as Z; a negative radius counts as 0.
         */
        fun supportsCircle(position: Vector2, radius: Float): Boolean {
            if (!enabled) return false
            val normalizedRadius = radius.coerceAtLeast(0f)
            return position.x - normalizedRadius >= safeMinX &&
                position.x + normalizedRadius <= safeMaxX &&
                position.y - normalizedRadius >= spanStartZ &&
                position.y + normalizedRadius <= spanEndZ
        }
        /**
         * Half-ellipse across the safe lane. With innerRadiusX 100 and x 60 from the center, n is
         * 0.6 and the result is 0.8 times innerRadiusY; at or past the radius it is 0.
         */
        fun soffitHeightAt(x: Float): Float {
            if (!enabled) return 0f
            val radiusX = innerRadiusX
            if (radiusX <= 0f) return 0f
            val n = (x - centerX) / radiusX
            return if (n * n >= 1f) 0f else innerRadiusY * sqrt(1f - n * n)
        }
        /**
         * Same profile as the soffit but using the outer radii: half the full width and the full
         * deck height.
         */
        fun crownHeightAt(x: Float): Float {
            if (!enabled) return 0f
            val radiusX = outerRadiusX
            if (radiusX <= 0f) return 0f
            val n = (x - centerX) / radiusX
            return if (n * n >= 1f) 0f else outerRadiusY * sqrt(1f - n * n)
        }
        /**
         * Two strips of edgeWidth run along the outer sides over the whole span, each as tall as
         * the deck.
         */
        val edgeObstacles: List<Obstacle> get() = if (!enabled) emptyList() else listOf(
            Obstacle(minX, spanStartZ, edgeWidth, spanEndZ - spanStartZ, deckHeight),
            Obstacle(maxX - edgeWidth, spanStartZ, edgeWidth, spanEndZ - spanStartZ, deckHeight),
        )

        companion object {
            const val ARCH_THICKNESS: Float = 24f
            const val CURB_LIFT: Float = 10f
        }
    }

    data class Blob(
        val centerX: Float, val centerZ: Float,
        val halfX: Float, val halfZ: Float, val cornerRadius: Float,
    ) {
        /**
         * Signed distance to a rounded rectangle: negative inside, 0 on the edge. For center 0,
         * halves 100 and 50, corner 10 and point (120, 0): qx is 30 and qz is -40, giving 30 + 0 -
         * 10 = 20.
         */
        fun distanceTo(x: Float, z: Float): Float {
            val qx = abs(x - centerX) - (halfX - cornerRadius)
            val qz = abs(z - centerZ) - (halfZ - cornerRadius)
            val outsideX = max(qx, 0f); val outsideZ = max(qz, 0f)
            return sqrt(outsideX * outsideX + outsideZ * outsideZ) + minOf(max(qx, qz), 0f) - cornerRadius
        }
        fun contains(point: Vector2): Boolean = distanceTo(point.x, point.y) <= 0f
    }

    enum class PodStyle { Magenta, Stripe, Rock }
    data class Pod(val blob: Blob, val style: PodStyle)
    /**
     * Each kind carries a fixed elevation value.
     */
    enum class CellKind(val elevation: Float) {
        Water(0f), Road(0f), Deck(0.2f), Pit(0f), CurbMagenta(30f), CurbStripe(26f),
        Parapet(30f), Coast(12f), Turf(28f),
    }

    const val CELL: Float = 60f
    val COLS: Int = 96
    val ROWS: Int = 64

    private var current: ArenaDefinition? = null
    var revision: Int = 0
        private set

    /**
     * Reads fall back to beaconBay without storing it, so revision stays 0 until the first
     * activate.
     */
    val active: ArenaDefinition get() = current ?: ArenaRoster.beaconBay
    /**
     * The counter rises even when the same definition is activated again.
     */
    fun activate(definition: ArenaDefinition) { current = definition; revision++ }

    val pods: List<Pod> get() = active.pods
    val hazardPits: List<Obstacle> get() = active.hazardPits
    val centralBridge: BridgeDescriptor get() = active.bridge
    val boostPads: List<BoostPad> get() = active.boostPads
    val ramps: List<Ramp> get() = active.ramps
    val whirlpools: List<Whirlpool> get() = active.whirlpools
    val currents: List<Current> get() = active.currents
    val geysers: List<Geyser> get() = active.geysers
    val shallows: List<Shallow> get() = active.shallows
    val icebergs: List<Iceberg> get() = active.icebergs
    val driftLogs: List<DriftLog> get() = active.driftLogs
    val helipadCenter: Vector2 get() = active.helipadCenter

    fun isDrivable(x: Float, z: Float): Boolean = active.isDrivable(x, z)
    fun isCircleDrivable(position: Vector2, radius: Float): Boolean = active.isCircleDrivable(position, radius)
    fun isHazardAt(position: Vector2, radius: Float = 0f): Boolean = active.isHazardAt(position, radius)
    fun rampAt(position: Vector2): Ramp? = active.rampAt(position)
    fun rampLiftAt(position: Vector2): Float = active.rampLiftAt(position)
    fun swallowingWhirlpoolAt(position: Vector2): Whirlpool? = active.swallowingWhirlpoolAt(position)
    fun shallowAt(position: Vector2): Shallow? = active.shallowAt(position)
    fun isWhirlpoolDanger(position: Vector2, radius: Float = 0f): Boolean = active.isWhirlpoolDanger(position, radius)
    fun icebergHits(position: Vector2, radius: Float = 0f): Boolean = active.icebergHits(position, radius)
    fun driftLogPathHits(position: Vector2, radius: Float = 0f): Boolean = active.driftLogPathHits(position, radius)
    val cellKinds: Array<Array<CellKind>> get() = active.cellKinds
    /**
     * Column ix is centered half a cell in, so ix 0 maps to 30 and ix 1 to 90.
     */
    fun cellCenterX(ix: Int): Float = CELL * (ix + 0.5f)
    fun cellCenterZ(iz: Int): Float = CELL * (iz + 0.5f)

    val solidObstacles: List<Obstacle>
        get() = active.solidObstacles
    fun surfaceHeightAt(position: Vector2): Float = active.surfaceHeightAt(position)
    fun surfaceGradientAt(position: Vector2): Vector2 = active.surfaceGradientAt(position)
}
