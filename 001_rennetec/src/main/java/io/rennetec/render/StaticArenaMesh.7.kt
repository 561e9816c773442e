/*
 * Assembles the arena's fixed scenery into one list of coloured world quads when the object is
 * constructed. The init block calls a fixed sequence of builders, and each appends to one shared
 * mutable list that is then stored as quads. The shown helpers take design-unit coordinates and
 * scale them through world() before creating vertices. Boxes and regular prisms are emitted
 * directly. Walls around a rectangular area are walked edge by edge in tiles, with per-tile
 * colour, cap, offset and niche choices.
 */
package io.rennetec.render

import androidx.compose.ui.graphics.Color
import io.rennetec.game.ArenaLayout
import io.rennetec.game.ArenaTheme
import io.rennetec.render.math.Vec3
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Builds the static arena geometry, including ice features, faceted rock structures and desert landmarks.
 */
class StaticArenaMesh(
    private val theme: ArenaTheme,
) {
    /**
     * Assigned once, at the end of init, after every builder has appended to the same list.
     */
    val quads: List<WorldQuad>

    /**
     * Multiplies by ArenaBuilder.WORLD_SCALE, so helpers accept design units and emit world units;
     * for example, with a scale of 2, a coordinate of 150 would become 300.
     */
    private fun world(designUnits: Float): Float = designUnits * ArenaBuilder.WORLD_SCALE

    /**
     * Appends exactly four quads for an axis-aligned box given in design units: the top in
     * topColor, then the bottom and the faces at minX and maxX in sideColor; no faces are added at
     * minZ or maxZ.
     */
    private fun addBox(
        out: MutableList<WorldQuad>,
        minX: Float,
        maxX: Float,
        minZ: Float,
        maxZ: Float,
        minY: Float,
        maxY: Float,
        sideColor: Color,
        topColor: Color,
    ) {
        val x0 = world(minX)
        val x1 = world(maxX)
        val z0 = world(minZ)
        val z1 = world(maxZ)
        val y0 = world(minY)
        val y1 = world(maxY)
        out.add(WorldQuad(Vec3(x0, y1, z0), Vec3(x1, y1, z0), Vec3(x1, y1, z1), Vec3(x0, y1, z1), topColor))
        out.add(WorldQuad(Vec3(x0, y0, z0), Vec3(x1, y0, z0), Vec3(x1, y0, z1), Vec3(x0, y0, z1), sideColor))
        out.add(WorldQuad(Vec3(x0, y0, z1), Vec3(x0, y0, z0), Vec3(x0, y1, z0), Vec3(x0, y1, z1), sideColor))
        out.add(WorldQuad(Vec3(x1, y0, z0), Vec3(x1, y0, z1), Vec3(x1, y1, z1), Vec3(x1, y1, z0), sideColor))
    }

    /**
     * Splits a vertical prism around (centerX, centerZ) into `sides` segments, each adding one top
     * quad and one side quad, so sides = 6 yields 12 quads and sides <= 0 yields none.
     */
    private fun addPrism(
        out: MutableList<WorldQuad>,
        centerX: Float,
        centerZ: Float,
        radius: Float,
        minY: Float,
        maxY: Float,
        sideColor: Color,
        topColor: Color,
        sides: Int,
    ) {
        val y0 = world(minY)
        val y1 = world(maxY)
        repeat(sides) { index ->
            val a0 = (index / sides.toFloat()) * (PI * 2f).toFloat()
            val a1 = ((index + 1) / sides.toFloat()) * (PI * 2f).toFloat()
            // The radius offset is added in design units before scaling, so radius uses the same
            // units as the centre.
            val x0 = world(centerX + cos(a0) * radius)
            val z0 = world(centerZ + sin(a0) * radius)
            val x1 = world(centerX + cos(a1) * radius)
            val z1 = world(centerZ + sin(a1) * radius)
            // The top quad repeats its first vertex as its fourth, so it covers the wedge from the
            // two rim points to the centre.
            out.add(WorldQuad(Vec3(x0, y1, z0), Vec3(x1, y1, z1), Vec3(world(centerX), y1, world(centerZ)), Vec3(x0, y1, z0), topColor))
            out.add(WorldQuad(Vec3(x0, y0, z0), Vec3(x1, y0, z1), Vec3(x1, y1, z1), Vec3(x0, y1, z0), sideColor))
        }
    }

    /**
     * Derives the rectangle's sides from pod's centre and half-extents and computes one tile
     * length shared by all four edges. It then walks Left, Top, Right and Bottom in that order
     * through the local helpers. When gateCenterZ is set, it marks the stretch where niches are
     * suppressed.
     */
    private fun addFacetedWall(
        out: MutableList<WorldQuad>,
        pod: RectArea,
        segmentWorries: Int,
        gateCenterZ: Float?,
        wall: WallProfile,
        gateWidth: Float = 34f,
    ) {
        val footprint = footprint(ArenaOutline.RoundedExteriorCornerRadius)
        val left = pod.centerX - pod.halfX
        val right = pod.centerX + pod.halfX
        val top = pod.centerZ - pod.halfZ
        val bottom = pod.centerZ + pod.halfZ

        val leftLength = bottom - top
        val topLength = right - left
        val rightLength = bottom - top
        val bottomLength = right - left
        val totalLength = leftLength + topLength + rightLength + bottomLength
        // Tile length is the whole perimeter times footprint.virtualTiles divided by
        // segmentWorries, floored at 1; e.g. a 200×100 area gives 600, and with virtualTiles 1 and
        // segmentWorries 6 each tile is 100 long.
        val perimeter = totalLength * footprint.virtualTiles / segmentWorries
        val tileLength = perimeter.coerceAtLeast(1f)
        val tileBlend = CutoutWindowGeometry.TileBlend

        fun addRectangularWallEdge(
            edge: Edge,
            start: Float,
            end: Float,
            distance: Float,
            ownableAxis: Int,
            gateCenter: Float?,
        ) {
            val length = abs(end - start)
            // Edges shorter than BrawlRules.PointReachRadius produce no tiles.
            if (length < BrawlRules.PointReachRadius) return
            // stepForward carries the walking direction, so one loop serves both start < end and
            // start > end.
            val stepForward = tileLength * if (start <= end) 1f else -1f
            var tileStart = start
            // Seeding from the edge position makes the colour pattern depend on where the edge
            // lies rather than restarting at zero; absoluteValue keeps it non-negative.
            var colorIndex = ((start + distance) / tileLength).toInt().absoluteValue
            val seamStart = if (ownableAxis == 0) World.Width - pod.minX else World.Depth - pod.minZ
            val seamTileCount = (length / tileLength).roundToInt().coerceAtLeast(1)
            // mod with a positive divisor keeps seamIndex within 0 until seamTileCount; e.g.
            // length 250 and tile 100 give roundToInt(2.5) = 3 seam tiles.
            var seamIndex = ((start - seamStart) / tileLength).roundToInt().mod(seamTileCount)

            // The 1e-3 tolerance stops float drift from leaving a sliver tile just short of end.
            while ((end > start && tileStart < end - 1e-3f) || (end < start && tileStart > end + 1e-3f)) {
                val theoreticalEnd = tileStart + stepForward
                // The last tile is clipped to end; e.g. start 0, end 250 and tile 100 give 0–100,
                // 100–200 and 200–250.
                val straightEnd = if (end > start) {
                    min(theoreticalEnd, end)
                } else {
                    max(theoreticalEnd, end)
                }
                val overlap = tileBlend
                // Interior faces reach tileBlend tile-lengths into their neighbours so adjacent
                // faces overlap, while the faces at the edge's two ends stay exact.
                val faceStart = if (tileStart == start) tileStart else tileStart - stepForward * overlap
                val faceEnd = if (straightEnd == end) straightEnd else straightEnd + stepForward * overlap
                val tileCenter = tileStart + stepForward * 0.5f
                // Tiles whose index is a multiple of 4 take trim and the rest take base; e.g.
                // indices 4 and 8 are trim, and 5, 6 and 7 are base.
                val fill = if ((colorIndex.absoluteValue % 4) != 0) wall.base else wall.trim
                colorIndex++
                val tileLeftCap: Color?
                val tileRightCap: Color?
                if (edge == Edge.Top || edge == Edge.Bottom) {
                    tileLeftCap = if (tileStart == start && tileStart <= footprint.minimum + BrawlRules.PointReachRadius) wall.trim else null
                    tileRightCap = if (straightEnd == end && straightEnd >= footprint.worldCoordinateCap - BrawlRules.PointReachRadius) wall.trim else null
                } else {
                    tileLeftCap = if (tileStart == start && tileStart <= footprint.minimum + BrawlRules.PointReachRadius) wall.trim else null
                    tileRightCap = if (straightEnd == end && straightEnd >= footprint.worldCoordinateCap - BrawlRules.PointReachRadius) wall.trim else null
                }
                // Top and Left edges prefer the left cap and Right and Bottom edges the right one,
                // each falling back to the other.
                val capsHint = if (edge == Edge.Top || edge == Edge.Left) {
                    tileLeftCap ?: tileRightCap
                } else {
                    tileRightCap ?: tileLeftCap
                }
                addFacetedWall(
                    out, pod,
                    TileWallGeom(
                        edge, faceStart, faceEnd, distance, wall.height, wall.top,
                        facadeAlignment = 6f * kotlin.math.sin(tileCenter * 0.055f + distance * 0.031f) +
                            if ((colorIndex - 1) % 5 == 0) 13f else 0f,
                    ),
                    WallMaterials(fill, wall.trim, wall.trim, capsHint),
                )

                val halfWindow = CutoutWindowGeometry.windowParallel(ownableAxis, length) * 0.5f
                val seamCenter = CutoutWindowGeometry.seamMidUnit(seamStart, seamTileCount, seamIndex)
                // Tiles whose midpoint is within 108 units of the gate reference get no niche;
                // elsewhere a darkened, capless niche is added wherever solidStripSpanAroundSeam
                // returns a span.
                val nearGate = gateCenter != null && abs(midpoint(faceStart, faceEnd) - gateCenter) < 108f
                if (!nearGate) {
                    val niche = CutoutWindowGeometry.solidStripSpanAroundSeam(faceStart, faceEnd, seamCenter, halfWindow)
                    if (niche != null) {
                        addFacetedWall(
                            out, pod,
                            TileWallGeom(
                                edge, niche.first, niche.last, distance, tileWorldOutwardParallelDepth(),
                                darken(wall.base, 0.08f),
                                facadeAlignment = niche.mid - midpoint(faceStart, faceEnd),
                            ),
                            sideColor = darken(wall.base, 0.12f),
                            topColor = darken(wall.base, 0.18f),
                            skipCaps = true,
                        )
                    }
                }

                // Advancing to the clipped end guarantees the loop stops after the tile that
                // reaches end.
                tileStart = straightEnd
                seamIndex++
            }
        }

        // Left and Right edges use gateCenterZ directly, while Top and Bottom snap it to the
        // nearest sample across the width; e.g. with left 0 and right 320 the samples are 10
        // apart, and 47 snaps to 50.
        fun addRectangularEdge(
            edge: Edge,
            start: Float,
            end: Float,
            distance: Float,
        ) {
            var gateCenter: Float? = null
            if (gateCenterZ != null && (edge == Edge.Left || edge == Edge.Right)) {
                gateCenter = gateCenterZ
            } else if (gateCenterZ != null && (edge == Edge.Top || edge == Edge.Bottom)) {
                var closest = start
                // Positive infinity lets the first sample always win; the strict comparison keeps
                // the earlier sample on ties.
                var bestDistance = 1f / 0f
                // Samples 33 positions from 0 through 32 inclusive along the full width and keeps
                // the one nearest the gate centre.
                for (i in 0..32) {
                    val position = left + (right - left) * i / 32f
                    val testDistance = abs(position - gateCenterZ)
                    if (testDistance < bestDistance) {
                        bestDistance = testDistance
                        closest = position
                    }
                }
                gateCenter = closest
            }
            // Axis 1 marks edges running along Z (Left, Right) and axis 0 those running along X.
            val axis = if (edge == Edge.Left || edge == Edge.Right) 1 else 0
            addRectangularWallEdge(edge, start, end, distance, axis, gateCenter)
        }

        // Each call passes the span along the edge and, as distance, the edge's fixed coordinate
        // on the other axis.
        addRectangularEdge(Edge.Left, top, bottom, left)
        addRectangularEdge(Edge.Top, left, right, top)
        addRectangularEdge(Edge.Right, top, bottom, right)
        addRectangularEdge(Edge.Bottom, left, right, bottom)
    }

    private fun midpoint(a: Float, b: Float): Float = (a + b) * 0.5f

    /**
     * Positive for Left and Top, which lie at the lower coordinates, and negative for Right and
     * Bottom, so the result always points into the rectangle.
     */
    private fun inward(edge: Edge, amount: Float): Float = when (edge) {
        Edge.Left -> amount
        Edge.Top -> amount
        Edge.Right -> -amount
        Edge.Bottom -> -amount
    }

    /**
     * Emits the main strip and a darker accent band, then adds windows at evenly spaced seams on
     * spans longer than 168. Spans under 0.012, or whose midpoint ArenaOutline.isNearNotch reports
     * as near a notch, add nothing.
     */
    private fun addFacetedFaceStrip(
        out: MutableList<WorldQuad>,
        fixed: Float,
        start: Float,
        end: Float,
        height: Float,
        top: Float,
        color: Color,
        trim: Color,
        startCap: Color?,
        endCap: Color?,
        ownableAxis: Int,
        horizontal: Boolean,
    ) {
        if (abs(end - start) < 0.012f) return
        // The probe puts world(fixed) on X when ownableAxis is 0 and on Z otherwise, with the span
        // midpoint on the other axis.
        if (ArenaOutline.isNearNotch(Vec3(if (ownableAxis == 0) world(fixed) else world((start + end) * 0.5f), 0f, if (ownableAxis == 0) world((start + end) * 0.5f) else world(fixed)))) return
        addStrip(out, fixed, start, end, height, top, color, trim, startCap, endCap, tileX = ownableAxis, horizontal = horizontal)
        // The band height is 3.5% of height but at least 8; e.g. 400 gives 14 and 100 gives 8.
        val accentHeight = (height * 0.035f).coerceAtLeast(8f)
        addStrip(out, fixed, start, end, accentHeight, darken(trim, 0.12f), darken(trim, 0.16f), trim, startCap, endCap, tileX = ownableAxis, horizontal = horizontal)
        if (abs(end - start) > 168f) {
            // The seam count is span/148 rounded and clamped to 3..8; e.g. 500 gives 3 and 1500
            // gives 8, and the loop visits seams+1 indices.
            val seams = (abs(end - start) / 148f).roundToInt().coerceIn(3, 8)
            val spanStart = if (ownableAxis == 0) World.Width - min(start, end) else World.Depth - min(start, end)
            for (index in 0..seams) {
                val distance = lerp(start, end, index / seams.toFloat())
                // The first and last indices always fall on start and end, so they are always
                // skipped.
                if (abs(distance - start) < 12f || abs(distance - end) < 12f) continue
                val seamMid = spanStart + abs(end - start) * index / seams.toFloat()
                val local = index % 5
                val midX = CutoutWindowGeometry.seamMidUnit(spanStart, seams, local)
                val windowPreview = abs(seamMid - midX) < 44f + if (local % 3 == 0) 17f else 0f
                // A window is added only on every third index where the seam lies outside the
                // preview distance (44, or 61 when local is a multiple of 3); local % 4 steps the
                // height factor from 0.56 toward 0.78, and the last argument ranges from 118 to
                // 166.
                if (!windowPreview && index % 3 == 0) {
                    addNatureWindow(out, fixed, distance, height * lerp(0.56f, 0.78f, (local % 4) * 0.25f), ownableAxis, 118f + local * 12f, horizontal)
                }
            }
        }
    }


    private enum class Edge { Left, Top, Right, Bottom }

    /**
     * The tile walker uses base for ordinary tiles, trim for every fourth tile and caps, top for
     * tile tops and height for tile height.
     */
    private data class WallProfile(
        val base: Color,
        val trim: Color,
        val dark: Color,
        val top: Color,
        val height: Float,
    )

    /**
     * The builders append in this fixed order, so later quads in the list come from later
     * builders; the two ruins builders run only for the Stone dressing.
     */
    init {
        val out = mutableListOf<WorldQuad>()
        addOuterFrame(out)
        addWoodBridge(out, BrawlRules.Ability.LeftHole, BridgeStyle.Wood)
        addWoodBridge(out, BrawlRules.Ability.RightHole, BridgeStyle.Steel6)
        addEastWestBridge(out, BrawlRules.Ability.NorthHole, BridgeStyle.Steel6)
        addForestCliffWall(out)
        addForestGrassCanopy(out)
        addForestTallGrassBands(out)
        addIceTerrain(out)
        addGlacierMass(out)
        addIceCaves(out)
        addFrozenWaterfall(out)
        addFacetedArches(out)
        addPodWalls(out)
        addKeepForts(out)
        addFortifiedBases(out)
        addDesertLandmarks(out)
        if (theme.dressing == ArenaTheme.Dressing.Stone) {
            addRuinsForest(out)
            addRuinsFeatures(out)
        }
        addTownhalls(out)
        addCommunityFlourishes(out)
        /**
         * The mutable list is exposed directly through the read-only List type.
         */
        quads = out
    }
}
