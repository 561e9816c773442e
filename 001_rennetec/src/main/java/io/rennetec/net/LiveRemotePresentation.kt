/*
 * Keeps each remote kart's on-screen pose continuous while snapshots arrive. sync turns every new
 * snapshot into a Track that coasts the kart forward through the engine one fixed step at a time.
 * When the kart's motion carries on from the previous snapshot, sync stores the gap between the
 * old and new timelines in that kart's Smoothing springs. advance decays those springs each frame,
 * and pose samples the track at the lead offset, adds what remains of the spring offset and
 * confines the result. reset drops all state, so the next sync rebuilds every track.
 */
package io.rennetec.net

import io.rennetec.game.ArenaLayout
import io.rennetec.game.BoatHull
import io.rennetec.game.GameEngine
import io.rennetec.game.Vector2
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor

/**
 * Presents remote opponents along a timeline rebuilt from the authoritative
 * kinematics of every snapshot.
 *
 * Rendering samples that timeline at a lead offset, so a snapshot never
 * replaces an opponent's position directly. A short spring absorbs the offset
 * between the old and the new timeline.
 */
class LiveRemotePresentation(private val engine: GameEngine) {

    private class Pose(val x: Float, val y: Float, val angle: Float, val vx: Float, val vy: Float)

    /**
     * Timeline built on demand: index n holds the pose n coasting steps after the snapshot, and
     * each step is cached so repeated samples reuse it.
     */
    private class Track(val tick: Long, val origin: NetKart, val turnRate: Float) {
        private val proxy = origin.toKart(isLocal = false)
        private val path = mutableListOf(Pose(origin.x, origin.y, origin.angle, origin.vx, origin.vy))
        private var stopped = false

        fun at(steps: Int, engine: GameEngine): Pose {
            while (path.size <= steps) {
                // Once coastRemote returns false the proxy is no longer stepped, so later entries
                // repeat its last state.
                if (!stopped) stopped = !engine.coastRemote(proxy, turnRate, STEP_SECONDS)
                path += Pose(
                    proxy.position.x, proxy.position.y, proxy.angle,
                    proxy.velocity.x, proxy.velocity.y,
                )
            }
            return path[steps]
        }
    }

    private class Smoothing {
        val x = DampedCorrection(OMEGA)
        val y = DampedCorrection(OMEGA)
        val angle = DampedCorrection(OMEGA)

        fun reset() {
            x.reset(); y.reset(); angle.reset()
        }

        fun advance(dt: Float) {
            x.advance(dt); y.advance(dt); angle.advance(dt)
        }
    }

    private val tracks = mutableMapOf<Int, Track>()
    private val smoothing = mutableMapOf<Int, Smoothing>()
    val turnRates: Map<Int, Float>
        get() = tracks.mapValues { it.value.turnRate }
    /**
     * Long.MIN_VALUE means the first sync is never skipped as a repeat.
     */
    private var baseTick = Long.MIN_VALUE

    fun advance(dt: Float) {
        smoothing.values.forEach { it.advance(dt) }
    }

    fun reset() {
        tracks.clear()
        smoothing.clear()
        baseTick = Long.MIN_VALUE
    }

    fun sync(latest: ServerSnapshot, tickRate: Int, leadTicks: Double) {
        if (latest.tick == baseTick) return
        val rate = tickRate.coerceAtLeast(1)
        for (net in latest.karts) {
            val old = tracks[net.id]
            val smooth = smoothing.getOrPut(net.id) { Smoothing() }
            val gap = if (old == null) 0L else latest.tick - old.tick
            // Blending only happens when the kart is alive in both snapshots, the gap is 1 to
            // rate/2 ticks, and it moved less than SNAP_DISTANCE in x plus y. Anything else
            // restarts its track with zero turn rate and no offset.
            val continuous = old != null &&
                old.origin.alive && net.alive &&
                gap in 1..(rate / 2) &&
                abs(old.origin.x - net.x) + abs(old.origin.y - net.y) < SNAP_DISTANCE
            if (continuous && old != null) {
                val observed = shortestArc(old.origin.angle, net.angle) / (gap.toFloat() / rate)
                // Moves 60 % of the way toward the rate observed over the gap, e.g. previous 1.0
                // and observed 2.0 give 1.6 per second before clamping.
                val turnRate = (old.turnRate + (observed - old.turnRate) * TURN_RATE_BLEND)
                    .coerceIn(-MAX_TURN_RATE, MAX_TURN_RATE)
                // The old track sampled gap ticks further ahead lines up with the new track at
                // leadTicks, so before minus after is the jump the switch would cause.
                val before = raw(old, leadTicks + gap, rate)
                val replacement = Track(latest.tick, net, turnRate)
                tracks[net.id] = replacement
                val after = raw(replacement, leadTicks, rate)
                // Adding the existing offset leaves the shown position unchanged at the switch,
                // and the spring then pulls it toward zero.
                val dx = smooth.x.offset + before.x - after.x
                val dy = smooth.y.offset + before.y - after.y
                // If the combined offset exceeds SNAP_DISTANCE, the offset is dropped and the kart
                // jumps to the new track.
                if (abs(dx) + abs(dy) > SNAP_DISTANCE) {
                    smooth.reset()
                    continue
                }
                smooth.x.retarget(dx)
                smooth.y.retarget(dy)
                smooth.angle.retarget(smooth.angle.offset + shortestArc(after.angle, before.angle))
            } else {
                tracks[net.id] = Track(latest.tick, net, 0f)
                smooth.reset()
            }
        }
        val live = latest.karts.mapTo(mutableSetOf()) { it.id }
        // Karts missing from the snapshot lose their track and spring.
        tracks.keys.retainAll(live)
        smoothing.keys.retainAll(live)
        baseTick = latest.tick
    }

    fun pose(net: NetKart, leadTicks: Double, tickRate: Int, elapsedSec: Float): NetKart {
        val track = tracks[net.id] ?: return net
        if (!net.alive) return net
        val rate = tickRate.coerceAtLeast(1)
        val base = raw(track, leadTicks, rate)
        val smooth = smoothing[net.id]
        val angle = base.angle + (smooth?.angle?.offset ?: 0f)
        val lead = leadSeconds(leadTicks, rate)
        // Airborne altitude is projected along a parabola and floored at 0, e.g. altitude 10,
        // vertical speed 50 and lead 0.1 s give 10 + 5 − 9.25 = 5.75.
        val altitude = if (net.airborne) {
            (net.altitude + net.verticalVelocity * lead - 925f * lead * lead).coerceAtLeast(0f)
        } else net.altitude
        val confined = BoatHull.confinePresentation(
            Vector2(
                base.x + (smooth?.x?.offset ?: 0f),
                base.y + (smooth?.y?.offset ?: 0f),
            ),
            angle,
            altitude,
            net.airborne,
            engine.obstacles,
            ArenaLayout.driftLogs,
            elapsedSec,
        )
        return net.copy(
            x = confined.x,
            y = confined.y,
            vx = base.vx,
            vy = base.vy,
            angle = angle,
            altitude = altitude,
        )
    }

    /**
     * Clamps the lead to MAX_PREDICTION_SECONDS worth of ticks and uses it as a step index,
     * interpolating between the two surrounding steps. For example, 2.5 blends steps 2 and 3
     * halfway, with velocity taken from step 3.
     */
    private fun raw(track: Track, leadTicks: Double, rate: Int): Pose {
        val maximum = MAX_PREDICTION_SECONDS.toDouble() * rate
        val scaled = leadTicks.coerceIn(0.0, maximum)
        val whole = floor(scaled).toInt()
        val fraction = (scaled - whole).toFloat()
        val from = track.at(whole, engine)
        if (fraction <= 0f) return from
        val to = track.at(whole + 1, engine)
        return Pose(
            x = from.x + (to.x - from.x) * fraction,
            y = from.y + (to.y - from.y) * fraction,
            angle = from.angle + shortestArc(from.angle, to.angle) * fraction,
            vx = to.vx,
            vy = to.vy,
        )
    }

    companion object {
        // Fixed duration of one simulated coasting step.
        private const val STEP_SECONDS = 1f / 60f
        private const val MAX_PREDICTION_SECONDS = 0.20f
        private const val OMEGA = 14f
        private const val SNAP_DISTANCE = 300f
        private const val MAX_TURN_RATE = 5.36f
        // Share of each newly observed turn rate blended into the previous estimate.
        private const val TURN_RATE_BLEND = 0.60f

        /**
         * For example, 6 ticks at rate 60 give 0.1 s, and the result is kept within 0 to 0.2 s.
         */
        fun leadSeconds(leadTicks: Double, rate: Int): Float =
            (leadTicks / rate).toFloat().coerceIn(0f, MAX_PREDICTION_SECONDS)

        /**
         * Wraps the difference into −π..π, so going from 3.0 to −3.0 gives about 0.28 rather than
         * −6.0.
         */
        fun shortestArc(from: Float, to: Float): Float {
            val pi = PI.toFloat()
            val circle = pi * 2f
            var delta = (to - from) % circle
            if (delta > pi) delta -= circle
            if (delta < -pi) delta += circle
            return delta
        }
    }
}
