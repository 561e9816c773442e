package io.rennetec.render

import androidx.compose.ui.graphics.Color
import io.rennetec.game.ArenaTheme
import io.rennetec.render.math.Vec3
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class StaticArenaMesh private constructor(
    val width: Float,
    val height: Float,
    private val theme: ArenaTheme,
    private val deckColor: Color,
    private val turfColor: Color,
    private val sandColor: Color,
    private val sandAltColor: Color,
) {
    private fun MutableList<WorldQuad>.addSailboats() {
        // Sailboats appear only in the Haunted and Tropical themes.
        if (theme.dressing == ArenaTheme.Dressing.Magma || theme.dressing == ArenaTheme.Dressing.Jungle || theme.dressing == ArenaTheme.Dressing.Arctic || theme.dressing == ArenaTheme.Dressing.Desert) return
        val haunted = theme.dressing == ArenaTheme.Dressing.Haunted
        val hullShade = if (haunted) darken(deckColor, 0.12f) else Color(0xFFF2F5F7)
        val hullMid = if (haunted) deckColor else Color(0xFFE4E9EE)
        val hullDeep = if (haunted) sandColor else Color(0xFFD6DDE4)
        val mast = if (haunted) sandAltColor else Color(0xFF9AA3AC)
        val sail = if (haunted) lighten(turfColor, 0.10f) else Color.White
        // Each entry is the boat's x and z and its heading in radians.
        listOf(
            Triple(world(620f), world(3760f), 0.35f),
            Triple(world(-320f), world(1250f), 0.00f),
            Triple(world(5760f), world(2450f), 0.80f),
            Triple(world(2250f), world(-260f), 0.50f),
            Triple(world(4820f), world(3860f), 0.15f),
        ).forEach { (x, z, turn) ->
            val cs = cos(turn)
            val sn = sin(turn)
            // Offset (dx, dz) turned by the boat's heading, placed around the boat's position.
            fun local(dx: Float, dz: Float) = Vec3(x + dx * cs - dz * sn, 0f, z + dx * sn + dz * cs)
            val y = if (haunted) 8f else 14f
            val yb = if (haunted) -10f else -4f
            // The hull is a triangle: the bow is ahead along the heading and the two stern corners
            // sit 26 units either side.
            val bow = local(86f, 0f); val prn = local(-70f, -26f); val prp = local(-70f, 26f)
            // Each hull side is a quad from deck height y down to yb. Yb is below zero, so the
            // hull sinks below the waterline.
            add(WorldQuad(prn.atY(y), bow.atY(y), bow.atY(yb), prn.atY(yb), hullShade))
            add(WorldQuad(bow.atY(y), prp.atY(y), prp.atY(yb), bow.atY(yb), hullMid))
            add(WorldQuad(prp.atY(y), prn.atY(y), prn.atY(yb), prp.atY(yb), hullDeep))
            val m = local(10f, 0f); val mTop = if (haunted) 64f else 112f
            // The mast is a thin quad between the mast point and a point offset by (12, 2).
            add(WorldQuad(m.atY(y), m.atY(mTop), local(12f, 2f).atY(mTop), local(12f, 2f).atY(y), mast))
            val sailTip = local(if (haunted) 40f else 64f, 0f)
            // The last two corners are the same point, so this quad draws as a triangular sail.
            add(WorldQuad(m.atY(mTop - 8f), m.atY(y + 12f), sailTip.atY(y + 16f), sailTip.atY(y + 16f), sail))
        }
    }

    private fun MutableList<WorldQuad>.addCoastalMesas() {
        class Rock(
            val x: Float,
            val z: Float,
            val radiusX: Float,
            val radiusZ: Float,
            val height: Float,
            val palette: Int,
            val seed: Int,
        )

        // Rock placed from design units into the world.
        fun designRock(x: Float, z: Float, radiusX: Float, radiusZ: Float, height: Float, palette: Int, seed: Int) =
            Rock(world(x), world(z), world(radiusX), world(radiusZ), height, palette, seed)

        // Each entry is shadow, face and cap colour, from dark to light. The when covers every
        // theme, so a new theme needs its own entry here.
        val palettes = when (theme.dressing) {
            ArenaTheme.Dressing.Arctic -> listOf(
                Triple(themeColor(theme.oceanArgb), sandAltColor, sandColor),
                Triple(themeColor(theme.pitArgb), themeColor(theme.lagoonArgb), Color(0xFFF4FBFF)),
                Triple(darken(sandAltColor, 0.10f), sandColor, Color(0xFFE8F4FA)),
            )
            ArenaTheme.Dressing.Jungle -> listOf(
                Triple(Color(0xFF1A3A1C), Color(0xFF2E6A30), Color(0xFF3CEC58)),
                Triple(Color(0xFF163818), Color(0xFF2E7A32), Color(0xFF4CD65C)),
                Triple(Color(0xFF1E4A24), Color(0xFF3A9A3C), Color(0xFF3FBE4E)),
            )
            ArenaTheme.Dressing.Desert -> listOf(
                Triple(Color(0xFF6A2A14), Color(0xFFC46838), Color(0xFFE8C070)),
                Triple(Color(0xFF8A4A1C), Color(0xFFE08A48), Color(0xFFF0D498)),
                Triple(Color(0xFF7A3A18), Color(0xFFD4A04A), Color(0xFFE8C878)),
            )
            ArenaTheme.Dressing.Haunted -> listOf(
                Triple(Color(0xFF1A1448), Color(0xFF2A2458), Color(0xFF3A2868)),
                Triple(sandAltColor, sandColor, deckColor),
                Triple(Color(0xFF0C1828), Color(0xFF1A3A58), Color(0xFF3A3848)),
            )
            ArenaTheme.Dressing.Magma -> listOf(
                Triple(sandAltColor, sandColor, deckColor),
                Triple(Color(0xFF1A0804), Color(0xFF3A2A22), darken(themeColor(theme.sunArgb), 0.25f)),
                Triple(Color(0xFF221410), Color(0xFF4A3A38), darken(themeColor(theme.pitArgb), 0.20f)),
            )
            ArenaTheme.Dressing.Tropical -> listOf(
                Triple(Color(0xFF746D9B), Color(0xFFA79CC4), Color(0xFFD4CBE5)),
                Triple(Color(0xFFA96F78), Color(0xFFD99A9A), Color(0xFFF1C1B3)),
                Triple(Color(0xFF5E819A), Color(0xFF86A9BE), Color(0xFFBCD2DC)),
            )
        }
        // Jungle, Arctic and Desert get sixteen larger rocks; Haunted, Magma and Tropical get nine
        // smaller ones.
        val rocks = if (theme.dressing == ArenaTheme.Dressing.Jungle || theme.dressing == ArenaTheme.Dressing.Arctic || theme.dressing == ArenaTheme.Dressing.Desert) listOf(
            designRock(-520f, 560f, 560f, 380f, 240f, 0, 2),
            designRock(420f, -480f, 640f, 400f, 280f, 1, 5),
            designRock(1720f, -540f, 580f, 380f, 250f, 2, 1),
            designRock(2700f, -500f, 520f, 340f, 230f, 0, 11),
            designRock(3850f, -420f, 560f, 340f, 220f, 1, 7),
            designRock(5730f, -360f, 580f, 360f, 250f, 2, 3),
            designRock(6200f, 800f, 420f, 400f, 210f, 0, 9),
            designRock(6180f, 1620f, 460f, 560f, 230f, 1, 6),
            designRock(6120f, 2500f, 400f, 420f, 200f, 2, 12),
            designRock(6000f, 3360f, 560f, 400f, 260f, 0, 4),
            designRock(4400f, 4200f, 520f, 360f, 240f, 1, 13),
            designRock(2680f, 4240f, 680f, 420f, 270f, 2, 8),
            designRock(1100f, 4100f, 540f, 380f, 230f, 0, 14),
            designRock(-520f, 2970f, 540f, 560f, 240f, 1, 0),
            designRock(-540f, 1700f, 500f, 440f, 220f, 2, 15),
            designRock(-500f, 3800f, 480f, 360f, 210f, 0, 16),
        ) else listOf(
            designRock(-430f, 560f, 430f, 270f, 155f, 0, 2),
            designRock(420f, -430f, 560f, 330f, 192f, 1, 5),
            designRock(1720f, -520f, 500f, 310f, 168f, 2, 1),
            designRock(3850f, -390f, 460f, 270f, 128f, 0, 7),
            designRock(5730f, -330f, 500f, 300f, 162f, 1, 3),
            designRock(6080f, 1620f, 390f, 520f, 140f, 2, 6),
            designRock(6000f, 3360f, 500f, 330f, 170f, 0, 4),
            designRock(2680f, 4180f, 590f, 350f, 188f, 1, 8),
            designRock(-480f, 2970f, 450f, 520f, 150f, 2, 0),
        )
        rocks.forEachIndexed { index, rock ->
            val (shadow, face, cap) = palettes[rock.palette]
            addFacetedCoastalRock(rock.x, rock.z, rock.radiusX, rock.radiusZ, rock.height, shadow, face, cap, rock.seed)
            // Jungle and Desert put a smaller side rock beside every rock; other themes add one
            // only at even indices. The side rock is offset toward negative x, darkened slightly,
            // and given seed + 3 so its facets differ.
            if (theme.dressing == ArenaTheme.Dressing.Jungle || theme.dressing == ArenaTheme.Dressing.Desert || index % 2 == 0) {
                addFacetedCoastalRock(
                    rock.x - rock.radiusX * 0.74f, rock.z + rock.radiusZ * 0.28f,
                    rock.radiusX * 0.30f, rock.radiusZ * 0.42f, rock.height * 0.47f,
                    darken(shadow, 0.08f), darken(face, 0.04f), darken(cap, 0.03f), rock.seed + 3
                )
            }
            if (theme.dressing == ArenaTheme.Dressing.Jungle) {
                // Plants spread around the rock's top, turned by the rock's seed.
                val count = 5
                // Plants sit at 76% of the rock height, near the top.
                val altitude = rock.height * 0.76f
                for (i in 0 until count) {
                    // The plants are spread evenly, 72 degrees apart for five. The seed-based
                    // offset turns each rock's ring so rocks do not all look alike.
                    val angle = i * 6.2831855f / count + rock.seed * 0.37f
                    // i % 3 cycles the ring radius through 0.20, 0.28 and 0.36 of the rock radii,
                    // and the same remainder chooses the plant kind.
                    val ring = 0.20f + (i % 3) * 0.08f
                    val px = rock.x + cos(angle) * rock.radiusX * ring
                    val pz = rock.z + sin(angle) * rock.radiusZ * ring
                    // The key depends on the seed and the index, so each plant on each rock gets
                    // its own variation.
                    val key = rock.seed * 31 + i * 17
                    when (i % 3) {
                        0 -> addPalm(px, pz, altitude, 1.18f, key)
                        1 -> addBush(px, pz, altitude, 1.25f)
                        else -> addBroadleaf(px, pz, altitude, 1.05f, key)
                    }
                }
            }
            if (theme.dressing == ArenaTheme.Dressing.Arctic) {
                val count = 4
                val altitude = rock.height * 0.72f
                for (i in 0 until count) {
                    val angle = i * 6.2831855f / count + rock.seed * 0.41f
                    val ring = 0.16f + (i % 3) * 0.07f
                    val px = rock.x + cos(angle) * rock.radiusX * ring
                    val pz = rock.z + sin(angle) * rock.radiusZ * ring
                    val key = rock.seed * 29 + i * 13
                    when (i % 3) {
                        0 -> addSnowPine(px, pz, altitude, 1.22f, key)
                        1 -> addIceCrystal(px, pz, altitude, 1.10f)
                        else -> addSnowRock(px, pz, altitude, 1.05f)
                    }
                }
            }
            if (theme.dressing == ArenaTheme.Dressing.Desert) {
                val count = 3
                val altitude = rock.height * 0.72f
                for (i in 0 until count) {
                    val angle = i * 6.2831855f / count + rock.seed * 0.29f
                    val ring = 0.14f + (i % 3) * 0.06f
                    val px = rock.x + cos(angle) * rock.radiusX * ring
                    val pz = rock.z + sin(angle) * rock.radiusZ * ring
                    val key = rock.seed * 27 + i * 11
                    when (i % 3) {
                        0 -> addCactus(px, pz, altitude, 1.15f, key)
                        1 -> addDryShrub(px, pz, altitude, 1.10f)
                        else -> addSandBoulder(px, pz, altitude, 1.05f)
                    }
                }
            }
        }
        if (theme.dressing == ArenaTheme.Dressing.Jungle || theme.dressing == ArenaTheme.Dressing.Arctic) {
            val cx = width * 0.5f; val cz = height * 0.5f
            // Rocks ordered around the arena centre; cascades fill gaps between neighbours.
            val outer = rocks.sortedBy { rock -> atan2(rock.z - cz, rock.x - cx) }
            val snow = theme.dressing == ArenaTheme.Dressing.Arctic
            // Only even indices start a cascade, so each rock starts at most one and neighbouring
            // pairs never share a start rock.
            outer.forEachIndexed { index, rock ->
                if (index % 2 != 0) return@forEachIndexed
                // The modulo wraps the last rock to the first, so the ring closes; a single rock
                // pairs with itself, gets a zero gap and is skipped by the range check.
                val other = outer[(index + 1) % outer.size]
                val gapX = other.x - rock.x; val gapZ = other.z - rock.z
                val gap = kotlin.math.sqrt((gapX * gapX + gapZ * gapZ).toDouble()).toFloat()
                // Only pairs whose centres are 420 to 1480 units apart get a cascade; closer rocks
                // overlap and farther ones leave too wide a gap.
                if (gap !in 420f..1480f) return@forEachIndexed
                val wx = (rock.x + other.x) * 0.5f
                val wz = (rock.z + other.z) * 0.5f
                // The direction points from the gap's midpoint toward the arena centre, so the
                // cascade faces inward. It is left unnormalised, so the 0.08 step scales with
                // distance from the centre.
                val dirX = cx - wx
                val dirZ = cz - wz
                // The mouth is 22% of the gap, kept within 48 to 110; for example a gap of 1000
                // gives 220, clamped to 110.
                val mouth = (gap * 0.22f).coerceIn(48f, 110f)
                // The cascade top is 58% of the lower rock's height, so it never rises above
                // either rock.
                val top = min(rock.height, other.height) * 0.58f
                addLowPolyCascade(
                    wx + dirX * 0.08f, wz + dirZ * 0.08f,
                    dirX, dirZ,
                    mouth, top, -18f, 4,
                    (top + 18f).coerceIn(70f, 140f), false,
                    if (snow) Color(0xFFB8EEFF) else Color(0xFF4CD65C),
                    if (snow) Color(0xFFE8F8FF) else Color(0xFF56E868),
                    if (snow) Color(0xFFD8EEF6) else Color(0xFF3EC050),
                )
            }
        }
    }

}
