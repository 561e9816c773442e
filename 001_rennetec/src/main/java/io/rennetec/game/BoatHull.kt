/*
 * Collision geometry for one fixed boat shape: a convex hexagon in local coordinates, scaled by
 * 1.1, then rotated and translated on demand. Hull-to-hull and hull-to-rectangle tests project
 * both shapes onto axes through overlap, which returns a push normal and a depth. Capsule and
 * circle tests measure closest-point distances instead, with circles handled in the hull's own
 * frame. confinePresentation applies rectangle and log contacts back onto a position over several
 * passes, and support gives the hull's extent along any world direction for arena bounds and
 * capsule depth.
 */
package io.rennetec.game

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object BoatHull {
    private val scale = 1.1f
    /**
     * Vertices run counterclockwise; after scaling the hull spans x ±59.4 and y ±30.8, and its
     * farthest corner lies about 66.9 from the origin, which the 67.1 reach values below just
     * exceed.
     */
    private val points = listOf(
        Vector2(-54f, -28f), Vector2(32f, -28f), Vector2(54f, -17f),
        Vector2(54f, 17f), Vector2(32f, 28f), Vector2(-54f, 28f),
    ).map { it.scaled(scale) }
    /**
     * Because the vertices are counterclockwise, (edge.y, -edge.x) points outward; the scaled
     * first edge (94.6, 0) gives (0, -1).
     */
    private val normals = points.indices.map { index ->
        val edge = points[(index + 1) % points.size] - points[index]
        Vector2(edge.y, -edge.x).normalized()
    }
    /**
     * Face normals of the axis-aligned rectangles tested in contactRect.
     */
    private val worldAxes = listOf(Vector2(1f, 0f), Vector2(0f, 1f))

    fun outline(position: Vector2 = Vector2(), angle: Float = 0f): List<Vector2> {
        val cosine = cos(angle); val sine = sin(angle)
        return points.map { point -> position + Vector2(point.x * cosine - point.y * sine, point.x * sine + point.y * cosine) }
    }

    data class Contact(val normal: Vector2, val penetration: Float)

    private fun rotatedNormals(angle: Float): List<Vector2> {
        val c = cos(angle); val s = sin(angle)
        return normals.map { Vector2(it.x * c - it.y * s, it.x * s + it.y * c) }
    }

    /**
     * Rotates axis into the hull frame by -angle and returns the largest vertex projection, which
     * is how far the hull reaches from its centre in that direction; at angle 0 along (-1, 0) that
     * is 59.4.
     */
    fun support(angle: Float, axis: Vector2): Float {
        val c = cos(angle); val s = sin(angle)
        val local = Vector2(axis.x * c + axis.y * s, -axis.x * s + axis.y * c)
        return points.maxOf { it.x * local.x + it.y * local.y }
    }

    /**
     * Requires the whole rotated hull to fit inside the arena; at angle 0, x must lie in [59.4,
     * ARENA_WIDTH - 59.4].
     */
    fun withinArena(position: Vector2, angle: Float): Boolean =
        position.x >= support(angle, Vector2(-1f, 0f)) && position.x <= GameConstants.ARENA_WIDTH - support(angle, Vector2(1f, 0f)) &&
            position.y >= support(angle, Vector2(0f, -1f)) && position.y <= GameConstants.ARENA_HEIGHT - support(angle, Vector2(0f, 1f))

    fun confinePresentation(
        position: Vector2,
        angle: Float,
        altitude: Float,
        airborne: Boolean,
        obstacles: List<Obstacle>,
        logs: List<DriftLog> = emptyList(),
        elapsedSec: Float = 0f,
    ): Vector2 {
        var corrected = position
        // Push the hull out of overlapping obstacles and logs, a few passes at most.
        repeat(4) {
            var moved = false
            obstacles.forEach { obstacle ->
                if (airborne && altitude > obstacle.elevation) return@forEach
                val contact = contactRect(corrected, angle, obstacle) ?: return@forEach
                if (contact.penetration <= 0.0001f) return@forEach
                // The 0.001 margin pushes the hull slightly past the touching point.
                val displacementMagnitude = (contact.penetration + 0.001f)
                val displacement = contact.normal.scaled(displacementMagnitude)
                corrected += displacement
                moved = true
            }
            // Logs use a fixed altitude cutoff of 22 instead of a per-item elevation.
            if (!(airborne && altitude > 22f)) {
                logs.forEach { log ->
                    val contact = log.contactAgainst(corrected, angle, elapsedSec) ?: return@forEach
                    if (contact.penetration <= 0.0001f) return@forEach
                    corrected += contact.normal.scaled(contact.penetration + 0.001f); moved = true
                }
            }
            // A push out of one obstacle can create overlap with another, so passes repeat until
            // nothing moves or four passes are spent.
            if (!moved) return corrected
        }
        return corrected
    }

    fun contact(first: Vector2, firstAngle: Float, second: Vector2, secondAngle: Float): Contact? {
        // Twice the 67.1 hull radius; centres farther apart than this cannot touch.
        val reach = 134.2f
        if ((second - first).lengthSquared() > reach * reach) return null
        // The returned normal points from the first hull toward the second.
        return overlap(
            outline(first, firstAngle),
            outline(second, secondAngle),
            rotatedNormals(firstAngle) + rotatedNormals(secondAngle),
        )
    }

    fun contactCapsule(position: Vector2, angle: Float, start: Vector2, end: Vector2, radius: Float): Contact? {
        val reach = 67.1f + radius
        val centre = Vector2((start.x + end.x) * 0.5f, (start.y + end.y) * 0.5f)
        val half = start.distanceTo(end) * 0.5f
        // Every capsule point lies within half of the centre, so this distance check rejects pairs
        // that cannot touch.
        val cheapReach = reach + half
        if ((centre - position).lengthSquared() > cheapReach * cheapReach) return null

        val nearest = closestOnSegment(position, start, end)
        val delta = position - nearest
        val distanceSq = delta.lengthSquared()
        val segment = end - start
        val tangent = if (segment.lengthSquared() > 0.00000001f) Vector2(-segment.y, segment.x).normalized() else Vector2(1f, 0f)
        // With the hull centre on the segment, the direction falls back to the segment
        // perpendicular, or to (1, 0) for a zero-length segment.
        val normal = if (distanceSq > 0.00000001f) delta.normalized() else tangent
        // Hull extent toward the capsule, measured along the reversed contact normal.
        val hullNormal = normal.scaled(-1f)

        // Compares the centre-to-segment distance with the capsule radius plus the hull's extent
        // toward the segment; radius 10, extent 30.8 and distance 35 give depth 5.8.
        val depth = radius + support(angle, hullNormal) - sqrt(distanceSq)
        if (depth <= 0.0001f) return null
        return Contact(normal, depth)
    }

    fun contactRect(position: Vector2, angle: Float, rect: Obstacle): Contact? {
        // Cheap bounding-box rejection before the full SAT test.
        val reach = 67.1f
        if (position.x + reach < rect.x || position.x - reach > rect.x + rect.width ||
            position.y + reach < rect.y || position.y - reach > rect.y + rect.height) return null
        val rectPolygon = listOf(
            Vector2(rect.x, rect.y), Vector2(rect.x + rect.width, rect.y),
            Vector2(rect.x + rect.width, rect.y + rect.height), Vector2(rect.x, rect.y + rect.height)
        )
        // The rectangle is the first shape, so the normal points from it toward the hull and can
        // be added to the hull position.
        return overlap(rectPolygon, outline(position, angle), worldAxes + rotatedNormals(angle))
    }
    fun touchesCircle(position: Vector2, angle: Float, center: Vector2, radius: Float): Boolean {
        val c = cos(angle); val s = sin(angle); val delta = center - position
        val local = Vector2(delta.x * c + delta.y * s, -delta.x * s + delta.y * c)
        return touchesLocalCircle(local, radius)
    }

    private fun local(point: Vector2, position: Vector2, angle: Float): Vector2 {
        val delta = point - position; val c = cos(angle); val s = sin(angle)
        return Vector2(delta.x * c + delta.y * s, -delta.x * s + delta.y * c)
    }

    private fun touchesLocalCircle(local: Vector2, radius: Float): Boolean {
        // Cheap box rejection on the local axes before the per-edge loop.
        if (abs(local.x) > GameConstants.KART_CHASSIS_HALF_FORWARD + radius || abs(local.y) > GameConstants.KART_CHASSIS_HALF_LATERAL + radius) return false

        // Touching means the centre lies inside the hull or within radius of an edge.
        var inside = true
        var distanceSq = Float.POSITIVE_INFINITY
        points.indices.forEach { index ->
            val relative = local - points[index]
            // For a convex hull, a point on the outer side of any edge is outside.
            if (relative.dot(normals[index]) > 0f) inside = false
            val edge = points[(index + 1) % points.size] - points[index]
            // t is the projection clamped to the edge, giving the nearest point on it.
            val t = (relative.dot(edge) / edge.lengthSquared()).coerceIn(0f, 1f)
            distanceSq = min(distanceSq, (relative - edge.scaled(t)).lengthSquared())
        }
        return inside || distanceSq <= radius * radius
    }

    /**
     * Returns the fraction along start to end at which a circle of the given radius, swept along
     * that segment, first touches the hull; returns 0 if it already touches at the start, or null
     * if it never does.
     */
    fun segmentHit(start: Vector2, end: Vector2, position: Vector2, angle: Float, radius: Float): Float? {
        val localStart = local(start, position, angle); val localEnd = local(end, position, angle)
        if (touchesLocalCircle(localStart, radius)) return 0f
        val movement = localEnd - localStart
        var earliest = Float.POSITIVE_INFINITY
        points.indices.forEach { index ->
            val a = points[index]; val b = points[(index + 1) % points.size]
            val edge = b - a; val normal = normals[index]
            val velocity = movement.dot(normal)
            // Only edges the circle moves toward count; entry is when its distance to the edge
            // line drops to radius, kept if within the sweep and beside the edge.
            if (velocity < -0.000001f) {
                val distance = localStart.minus(a).dot(normal)
                val entry = (radius - distance) / velocity
                val fraction = localStart + movement.scaled(entry)
                val projection = (fraction - a).dot(edge) / edge.lengthSquared()
                if (entry in 0f..1f && projection in 0f..1f) earliest = min(earliest, entry)
            }
            // Corner test: the smaller root of |relative + movement·t| = radius is the first
            // moment the circle reaches vertex a.
            val relative = localStart - a
            val quadraticA = movement.lengthSquared()
            val quadraticB = 2f * relative.dot(movement)
            val quadraticC = relative.lengthSquared() - radius * radius
            val discriminant = quadraticB * quadraticB - 4f * quadraticA * quadraticC
            if (quadraticA > 0.00000001f && discriminant >= 0f) {
                val entry = (-quadraticB - sqrt(discriminant)) / (2f * quadraticA)
                if (entry in 0f..1f) earliest = min(earliest, entry)
            }
        }
        if (earliest.isFinite()) return earliest
        return null
    }

    private fun closestOnSegment(point: Vector2, start: Vector2, end: Vector2): Vector2 {
        val segment = end - start
        val lengthSq = segment.lengthSquared()
        // A zero-length segment collapses to start; otherwise the projection is clamped to the
        // segment ends.
        if (lengthSq < 0.00000001f) return start
        val projection = (point - start).dot(segment) / lengthSq
        return start + segment.scaled(projection.coerceIn(0f, 1f))
    }

    /**
     * Projects both polygons onto each axis and returns null on any gap wider than 0.0001;
     * otherwise the least-overlap axis becomes the normal, signed from first toward second.
     */
    private fun overlap(first: List<Vector2>, second: List<Vector2>, axes: List<Vector2>): Contact? {
        var bestDepth = Float.POSITIVE_INFINITY; var bestNormal = Vector2(1f, 0f)
        axes.forEach { axis ->
            val firstMin = first.minOf { it.dot(axis) }; val firstMax = first.maxOf { it.dot(axis) }
            val secondMin = second.minOf { it.dot(axis) }; val secondMax = second.maxOf { it.dot(axis) }
            val overlapA = firstMax - secondMin; val overlapB = secondMax - firstMin
            if (overlapA < -0.0001f || overlapB < -0.0001f) return null
            // Small negative overlaps within tolerance count as touching at depth 0.
            val depth = min(overlapA, overlapB).coerceAtLeast(0f)
            if (depth < bestDepth) {
                bestDepth = depth
                bestNormal = axis.scaled(if (overlapA <= overlapB) 1f else -1f)
            }
        }
        return Contact(bestNormal, bestDepth)
    }
}
