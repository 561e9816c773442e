package io.rennetec.render

import androidx.compose.ui.graphics.Color
import io.rennetec.game.ArenaLayout
import io.rennetec.game.Vector2
import io.rennetec.render.gpu.Vec2f
import io.rennetec.render.math.Vec3
import io.rennetec.render.water.VortexConfig
import io.rennetec.render.water.WaterShaping
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class StaticArenaMesh {
    // Central bridge: an arch of brick segments with soffit, crown and side faces.
    private fun addCentralBridge(quads: MutableList<WorldQuad>) {
        val bridge = ArenaLayout.centralBridge

        // Arch profile points (x, y) of the underside and the top at a segment boundary.
        fun inner(index: Int): Pair<Float, Float> {
            // Angle runs 0..PI over the segments, so index 0 sits at centerX - radius (left foot),
            // index segments/2 at the apex and index segments at centerX + radius (right foot).
            val angle = PI.toFloat() * index / segments
            return (bridge.centerX - cos(angle) * bridge.innerRadius) to (bridge.baseY + sin(angle) * bridge.innerRadius)
        }

        fun outer(index: Int): Pair<Float, Float> {
            val angle = PI.toFloat() * index / segments
            return (bridge.centerX - cos(angle) * bridge.outerRadius) to (bridge.baseY + sin(angle) * bridge.outerRadius)
        }

        // Everything added inside this block receives the LagoonDressing shaping, so these
        // decorations only appear after the bridge quads in the list.
        quads.shapedAs(WaterShaping.LagoonDressing) {
            addRoadPaint(this)
            addBoostPads(this)
            addRamps(this)
            addWhirlpools(this)
            addCurrents(this)
            addShallows(this)
            addGeyserVents(this)
            addHelipad(this)
        }
    }

    // Road paint: four translucent sand shoal banks.
    private fun addRoadPaint(quads: MutableList<WorldQuad>) {
        val shoal = sandColor.copy(alpha = 0.56f)

        fun shoalBank(shoal: Color, x0: Float, z0: Float, span: Int) {
            quads.addSoftPolygon(
                listOf(
                    Vec3(x0, 13.05f, z0),
                    Vec3(x0 + span.toFloat(), 13.15f, z0),
                    Vec3(x0 + span.toFloat(), 13.05f, z0 + 3f),
                    Vec3(x0, 13.12f, z0 + 3f),
                ),
                13.25f,
                shoal,
            )
        }
    }

    // Ramp decks: a sloped top, four sides down to the bridge surface and a raised lip strip.
    private fun addRamps(quads: MutableList<WorldQuad>) {
        for (ramp in ArenaLayout.ramps) {
            val base = ArenaLayout.centralBridge.surfaceHeightAt(Vector2(ramp.centerX, ramp.centerZ))
            fun top(x: Float, z: Float): Float = base + ramp.heightAt(x, z)
        }
    }

    // Whirlpool dish: one quad per ring and spoke, each with UVs for the vortex shading.
    private fun vortexDish(quads: MutableList<WorldQuad>, centerX: Float, centerZ: Float, outerRadius: Float, vortex: VortexConfig, clockwise: Boolean) {
        fun point(ring: Int, spoke: Int): Vec3 {
            // Spoke s and spoke `spokes` land on the same angle, so the dish closes without a seam
            // gap.
            val angle = 2f * PI.toFloat() * spoke / vortex.spokes
            val t = ring.toFloat() / vortex.rings
            val radius = outerRadius * t
            // Ring 0 is the centre at depth -vortex.depth, and the outer ring sits at y 0, giving
            // a funnel.
            return Vec3(centerX + cos(angle) * radius, -vortex.depth * (1f - t), centerZ + sin(angle) * radius)
        }

        fun uv(ring: Int, spoke: Int): Vec2f {
            val u = spoke.toFloat() / vortex.spokes
            // U is mirrored for counter-clockwise pools so the shading turns the other way; V
            // grows with the world radius rather than the 0..1 ring fraction.
            return Vec2f(if (clockwise) u else 1f - u, outerRadius * ring / vortex.rings)
        }
    }
}
