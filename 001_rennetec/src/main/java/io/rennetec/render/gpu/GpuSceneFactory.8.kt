package io.rennetec.render.gpu

import io.rennetec.render.math.Vec3
import kotlin.math.cos
import kotlin.math.sin

class GpuSceneFactory {

    // ---- definitions ---------------------------------------------------------

    /**
     * Builds every model definition used by the scene, keyed by model id.
     */
    private fun modelDefinitions(): Map<String, ModelDefinition> {
        // The arena is a single part built directly with ModelPart, not through the part helper.
        val arena = ModelDefinition("model/arena", listOf(ModelPart("arena/beacon-bay")))
        // Float value of pi / 2 in radians. It is used as a rotation to turn a primitive's length
        // axis onto another axis, and its sign sets which way a cone points.
        val quarterTurn = 1.5707964f
        val kartFallback = ModelDefinition(
            "model/kart-fallback",
            listOf(
                part("primitive/cube", "body", Vec3(0f, 4f, 0f), Vec3(108f, 22f, 54f)),
                part("primitive/cube", "dark", Vec3(-8f, 24f, 0f), Vec3(38f, 18f, 32f)),
            ),
        )
        // Cylinders turned by a quarter turn about Z use the first scale component as their
        // height, so Vec3(10f, 62f, 62f) is a disc 10 tall and 62 across. The parts are stacked by
        // their Y offsets from 0.8 up to 33.
        val mine = ModelDefinition(
            "model/mine",
            listOf(
                part("primitive/cylinder", "shadow", Vec3(0f, 0.8f, 0f), Vec3(1.4f, 72f, 72f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cylinder", "dark", Vec3(0f, 6f, 0f), Vec3(10f, 62f, 62f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cylinder", "hazard", Vec3(0f, 11f, 0f), Vec3(5f, 58f, 58f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cylinder", "dark", Vec3(0f, 15f, 0f), Vec3(8f, 46f, 46f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cylinder", "hub", Vec3(0f, 19.5f, 0f), Vec3(3f, 32f, 32f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cone", "hazard", Vec3(33f, 11f, 0f), Vec3(12f, 20f, 12f), Vec3(0f, 0f, -quarterTurn)),
                part("primitive/cone", "hazard", Vec3(-33f, 11f, 0f), Vec3(12f, 20f, 12f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cone", "hazard", Vec3(0f, 11f, 33f), Vec3(12f, 20f, 12f), Vec3(quarterTurn, 0f, 0f)),
                part("primitive/cone", "hazard", Vec3(0f, 11f, -33f), Vec3(12f, 20f, 12f), Vec3(-quarterTurn, 0f, 0f)),
                part("primitive/cylinder", "hub", Vec3(0f, 25f, 0f), Vec3(13f, 8f, 8f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/sphere", "energy", Vec3(0f, 33f, 0f), Vec3(16f, 16f, 16f)),
            ),
        )
        // The energy cone at x 22 points along +X. The two thin dark cubes at x -18 cross each
        // other at the tail.
        val projectile = ModelDefinition(
            "model/projectile",
            listOf(
                part("primitive/cylinder", "hub", Vec3(-4f, 0f, 0f), Vec3(36f, 12f, 12f)),
                part("primitive/cone", "energy", Vec3(22f, 0f, 0f), Vec3(14f, 26f, 14f), Vec3(0f, 0f, -quarterTurn)),
                part("primitive/cube", "dark", Vec3(-18f, 0f, 0f), Vec3(10f, 3f, 26f)),
                part("primitive/cube", "dark", Vec3(-18f, 0f, 0f), Vec3(10f, 26f, 3f)),
            ),
        )
        // The grenade sphere is centred at the origin with a 22-unit scale. The fuse cylinder and
        // lever parts sit on top of it, from y 12 up to y 15.2.
        val grenade = ModelDefinition(
            "model/grenade",
            listOf(
                part(
                    "primitive/sphere",
                    "energy",
                    Vec3.ZERO,
                    Vec3(22f, 22f, 22f),
                ),
                part("primitive/cylinder", "dark", Vec3(0f, 12f, 0f), Vec3(4f, 6f, 6f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cube", "hub", Vec3(8f, 14f, 0f), Vec3(10f, 1.6f, 3.6f)),
                part("primitive/cylinder", "hub", Vec3(0f, 15.2f, 0f), Vec3(2.2f, 4.2f, 4.2f), Vec3(0f, 0f, quarterTurn)),
            ),
        )
        // Unlike the kart-sized models, this marker is built in units near 1, and its ring of
        // markers at y 2.2 sits above the discs at y 1.4.
        val grenadeMarker = ModelDefinition(
            "model/grenade-marker",
            listOf(
                part("primitive/cylinder", "shadow", Vec3(0f, 0.5f, 0f), Vec3(1.1f, 1.55f, 1.55f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cylinder", "energy", Vec3(0f, 1.4f, 0f), Vec3(2.2f, 2.05f, 2.05f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cylinder", "dark", Vec3(0f, 1.4f, 0f), Vec3(2.8f, 1.62f, 1.62f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/sphere", "hub", Vec3.ZERO, Vec3(0.22f, 0.22f, 0.22f)),
            ) + (0 until 8).map { index ->
                // Eight markers evenly spaced on a ring above the base
                val angle = index * 6.2831855f / 8f
                // A ring radius of 0.96 keeps each marker just inside the 2.05-wide energy disc
                // below it, since that disc's radius is 1.025.
                part(
                    "primitive/octahedron",
                    "energy",
                    Vec3(cos(angle) * 0.96f, 2.2f, sin(angle) * 0.96f),
                    Vec3(0.12f, 0.18f, 0.12f),
                )
            },
        )
        val snowball = ModelDefinition(
            "model/snowball",
            listOf(
                part("primitive/sphere", "energy", Vec3.ZERO, Vec3(28f, 28f, 28f)),
            ),
        )
        val maceSpike = ModelDefinition(
            "model/mace-spike",
            listOf(
                part("primitive/cone", "hazard", Vec3.ZERO, Vec3(8f, 18f, 8f), Vec3(0f, 0f, -quarterTurn)),
            ),
        )
        val invincibleBubble = ModelDefinition(
            "model/invincible-bubble",
            listOf(part("primitive/bubble", "energy", Vec3.ZERO, Vec3(1f, 1f, 1f))),
        )
        // The end-cap cylinders are placed at x ±59, ±61 and ±62.2, so each ring steps outward
        // past the 118-long body cylinder. Each end mirrors the other in x.
        val driftLog = ModelDefinition(
            "model/drift-log",
            listOf(
                part("primitive/cylinder", "body", Vec3(0f, 8f, 0f), Vec3(118f, 34f, 34f)),
                part("primitive/cube", "body", Vec3(0f, 2f, 0f), Vec3(116f, 10f, 32f)),
                part("primitive/cube", "dark", Vec3(8f, 22f, 0f), Vec3(88f, 3f, 8f)),
                part("primitive/cube", "dark", Vec3(-12f, 18f, 10f), Vec3(70f, 2.4f, 5f)),
                part("primitive/cube", "dark", Vec3(4f, 16f, -11f), Vec3(78f, 2.2f, 5f)),
                part("primitive/cylinder", "hub", Vec3(-59f, 8f, 0f), Vec3(4f, 32f, 32f)),
                part("primitive/cylinder", "dark", Vec3(-61f, 8f, 0f), Vec3(2.2f, 22f, 22f)),
                part("primitive/cylinder", "trim", Vec3(-62.2f, 8f, 0f), Vec3(1.6f, 10f, 10f)),
                part("primitive/cylinder", "hub", Vec3(59f, 8f, 0f), Vec3(4f, 32f, 32f)),
                part("primitive/cylinder", "dark", Vec3(61f, 8f, 0f), Vec3(2.2f, 22f, 22f)),
                part("primitive/cylinder", "trim", Vec3(62.2f, 8f, 0f), Vec3(1.6f, 10f, 10f)),
            ),
        )
        // The health bar uses a default Transform3D, so any size or position has to be applied
        // where the model is placed.
        val healthBar = ModelDefinition(
            "model/health-bar",
            listOf(ModelPart("primitive/cube", Transform3D(), "energy")),
        )
        // Both pickups are built by the same pickup helper and differ only in their model id.
        val pickupBoost = pickup("model/pickup-boost")
        val pickupRapid = pickup("model/pickup-rapid")
        // This is a generic effect model; the octahedron is drawn at unit scale, so any sizing has
        // to be applied where the model is used.
        val effect = ModelDefinition(
            "model/effect",
            listOf(part("primitive/octahedron", "energy", Vec3.ZERO, Vec3(1f, 1f, 1f))),
        )
        // The two side cones lean 0.48 rad above and below the forward cone, which is turned by
        // -quarterTurn to point along +X, making a spread of flames on either side.
        val effectMuzzle = ModelDefinition(
            "model/effect-muzzle",
            listOf(
                part("primitive/sphere", "energy", Vec3(-0.08f, 0f, 0f), Vec3(0.58f, 0.58f, 0.58f)),
                part("primitive/cone", "energy", Vec3(0.58f, 0f, 0f), Vec3(0.62f, 1.65f, 0.62f), Vec3(0f, 0f, -quarterTurn)),
                part(
                    "primitive/cone",
                    "energy",
                    Vec3(0.24f, 0.25f, 0f),
                    Vec3(0.24f, 0.72f, 0.24f),
                    Vec3(0f, 0f, -quarterTurn + 0.48f),
                ),
                part(
                    "primitive/cone",
                    "energy",
                    Vec3(0.24f, -0.25f, 0f),
                    Vec3(0.24f, 0.72f, 0.24f),
                    Vec3(0f, 0f, -quarterTurn - 0.48f),
                ),
            ),
        )
        // The three thin 1.7-long cubes lie along X, Y and Z through the origin, forming a cross
        // through the sphere and octahedron at the centre.
        val effectImpact = ModelDefinition(
            "model/effect-impact",
            listOf(
                part("primitive/sphere", "energy", Vec3.ZERO, Vec3(0.54f, 0.54f, 0.54f)),
                part("primitive/octahedron", "energy", Vec3.ZERO, Vec3(0.92f, 0.92f, 0.92f)),
                part("primitive/cube", "energy", Vec3.ZERO, Vec3(1.7f, 0.16f, 0.16f)),
                part("primitive/cube", "energy", Vec3.ZERO, Vec3(0.16f, 1.7f, 0.16f)),
                part("primitive/cube", "energy", Vec3.ZERO, Vec3(0.16f, 0.16f, 1.7f)),
            ),
        )
        // The four side cones are rotated by a quarter turn, each with the sign and axis matching
        // its offset. With the top cone, they make five points aimed outward from the core.
        val effectExplosion = ModelDefinition(
            "model/effect-explosion",
            listOf(
                part("primitive/sphere", "energy", Vec3(0f, 0.08f, 0f), Vec3(1.18f, 1.05f, 1.18f)),
                part("primitive/octahedron", "energy", Vec3(0f, 0.22f, 0f), Vec3(1.58f, 1.32f, 1.58f)),
                part("primitive/cone", "energy", Vec3(0f, 1.02f, 0f), Vec3(0.54f, 1.45f, 0.54f)),
                part(
                    "primitive/cone",
                    "energy",
                    Vec3(0.94f, 0.05f, 0f),
                    Vec3(0.48f, 1.3f, 0.48f),
                    Vec3(0f, 0f, -quarterTurn),
                ),
                part(
                    "primitive/cone",
                    "energy",
                    Vec3(-0.94f, 0.05f, 0f),
                    Vec3(0.48f, 1.3f, 0.48f),
                    Vec3(0f, 0f, quarterTurn),
                ),
                part(
                    "primitive/cone",
                    "energy",
                    Vec3(0f, 0.05f, 0.94f),
                    Vec3(0.48f, 1.3f, 0.48f),
                    Vec3(quarterTurn, 0f, 0f),
                ),
                part(
                    "primitive/cone",
                    "energy",
                    Vec3(0f, 0.05f, -0.94f),
                    Vec3(0.48f, 1.3f, 0.48f),
                    Vec3(-quarterTurn, 0f, 0f),
                ),
            ),
        )
        val effectSparkle = ModelDefinition(
            "model/effect-sparkle",
            listOf(
                part("primitive/octahedron", "energy", Vec3.ZERO, Vec3(0.46f, 1.42f, 0.46f)),
                part("primitive/cube", "energy", Vec3.ZERO, Vec3(1.48f, 0.12f, 0.12f)),
                part("primitive/cube", "energy", Vec3.ZERO, Vec3(0.12f, 0.12f, 1.48f)),
                part("primitive/octahedron", "energy", Vec3(0.72f, 0.18f, 0f), Vec3(0.28f, 0.28f, 0.28f)),
                part("primitive/octahedron", "energy", Vec3(-0.72f, -0.12f, 0f), Vec3(0.24f, 0.24f, 0.24f)),
                part("primitive/octahedron", "energy", Vec3(0f, 0.12f, 0.72f), Vec3(0.22f, 0.22f, 0.22f)),
                part("primitive/octahedron", "energy", Vec3(0f, -0.18f, -0.72f), Vec3(0.26f, 0.26f, 0.26f)),
            ),
        )
        val effectShield = ModelDefinition(
            "model/effect-shield",
            buildList {
                // Ten octahedra spaced 2π/10 apart, which is 36 degrees. Index 0 sits at (0.84,
                // 0.08, 0) and index 5 sits opposite at (-0.84, 0.08, 0).
                repeat(10) { index ->
                    val angle = index * 6.2831855f / 10f
                    add(
                        part(
                            "primitive/octahedron",
                            "energy",
                            Vec3(cos(angle) * 0.84f, 0.08f, sin(angle) * 0.84f),
                            Vec3(0.26f, 0.46f, 0.26f),
                        ),
                    )
                }
                // The centre piece is added after the ring, so it is always the last part in the
                // list.
                add(part("primitive/octahedron", "energy", Vec3(0f, 0.52f, 0f), Vec3(0.38f, 0.72f, 0.38f)))
            },
        )
        val effectRespawn = ModelDefinition(
            "model/effect-respawn",
            buildList {
                // This cylinder is turned a quarter turn about Z, so its height is 1.82 and it is
                // 0.15 across.
                add(part("primitive/cylinder", "energy", Vec3(0f, 0.22f, 0f), Vec3(1.82f, 0.15f, 0.15f), Vec3(0f, 0f, quarterTurn)))
                // Eight octahedra spaced 45 degrees apart on a ring of radius 0.68, placed below
                // the origin at y -0.64, while the capping octahedron sits above at y 0.92.
                repeat(8) { index ->
                    val angle = index * 6.2831855f / 8f
                    add(
                        part(
                            "primitive/octahedron",
                            "energy",
                            Vec3(cos(angle) * 0.68f, -0.64f, sin(angle) * 0.68f),
                            Vec3(0.25f, 0.34f, 0.25f),
                        ),
                    )
                }
                add(part("primitive/octahedron", "energy", Vec3(0f, 0.92f, 0f), Vec3(0.42f, 0.62f, 0.42f)))
            },
        )
        /** Wake decal: flat quads around and behind the kart. */
        val wake = ModelDefinition(
            "model/wake",
            listOf(
                part("primitive/quad", "energy", Vec3(0f, 0f, 0f), Vec3(118f, 1f, 30f)),
                part("primitive/quad", "energy", Vec3(-26f, 0.2f, 34f), Vec3(150f, 1f, 22f), Vec3(0f, -0.34f, 0f)),
                part("primitive/quad", "energy", Vec3(-26f, 0.2f, -34f), Vec3(150f, 1f, 22f), Vec3(0f, 0.34f, 0f)),
                part("primitive/quad", "energy", Vec3(-54f, 0.1f, 0f), Vec3(34f, 1f, 96f)),
            ),
        )
        /** Displacement decal: flat quads on each side of the kart. */
        val displacement = ModelDefinition(
            "model/displacement",
            listOf(
                part("primitive/quad", "energy", Vec3(-6f, 0f, -56f), Vec3(132f, 1f, 26f)),
                part("primitive/quad", "energy", Vec3(-6f, 0f, 56f), Vec3(132f, 1f, 26f)),
                part("primitive/quad", "energy", Vec3(62f, 0f, 0f), Vec3(44f, 1f, 74f)),
                part("primitive/quad", "energy", Vec3(-62f, 0f, 0f), Vec3(38f, 1f, 86f)),
            ),
        )
        /** Water ripple: flattened spheres. */
        val ripple = ModelDefinition(
            "model/ripple",
            listOf(
                part("primitive/sphere", "energy", Vec3(0f, 0f, 0f), Vec3(150f, 2f, 15f)),
                part("primitive/sphere", "energy", Vec3(72f, 0f, 22f), Vec3(66f, 2f, 10f)),
                part("primitive/sphere", "energy", Vec3(-84f, 0f, -19f), Vec3(52f, 2f, 9f)),
            ),
        )
        val effectSpray = ModelDefinition(
            "model/effect-spray",
            listOf(
                part("primitive/sphere", "energy", Vec3(0f, 0f, 0f), Vec3(1.5f, 0.5f, 1.5f)),
                part("primitive/sphere", "energy", Vec3(0.62f, 0.34f, 0.3f), Vec3(0.62f, 0.5f, 0.62f)),
                part("primitive/sphere", "energy", Vec3(-0.5f, 0.26f, -0.44f), Vec3(0.5f, 0.42f, 0.5f)),
                part("primitive/sphere", "energy", Vec3(0.1f, 0.56f, -0.6f), Vec3(0.42f, 0.38f, 0.42f)),
            ),
        )
        /** Geyser column, with its origin at the vent base. */
        val geyserColumn = ModelDefinition(
            "model/geyser-column",
            listOf(
                part("primitive/cylinder", "energy", Vec3(0f, 0.48f, 0f), Vec3(0.96f, 0.38f, 0.38f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/cylinder", "trim", Vec3(0f, 0.46f, 0f), Vec3(0.9f, 0.72f, 0.72f), Vec3(0f, 0f, quarterTurn)),
                part("primitive/sphere", "trim", Vec3(0f, 0.97f, 0f), Vec3(0.88f, 0.42f, 0.88f)),
                part("primitive/cone", "energy", Vec3(0f, 1.16f, 0f), Vec3(0.48f, 0.46f, 0.48f)),
                part("primitive/sphere", "energy", Vec3(0f, 0.22f, 0f), Vec3(0.55f, 0.36f, 0.55f)),
            ),
        )
        /** Geyser vent ring. */
        val geyserVent = ModelDefinition(
            "model/geyser-vent",
            listOf(part("primitive/cylinder", "energy", Vec3(0f, 0f, 0f), Vec3(8f, 2.05f, 2.05f), Vec3(0f, 0f, quarterTurn))),
        )
        /** Blast fireball. */
        val blastBall = ModelDefinition("model/blast-ball", listOf(ModelPart("primitive/sphere", Transform3D(), "energy")))
        /** Blast shockwave ring. */
        val blastRing = ModelDefinition("model/blast-ring", listOf(ModelPart("primitive/torus", Transform3D(), "energy")))
        /** Blast debris chunk. */
        val blastChunk = ModelDefinition("model/blast-chunk", listOf(ModelPart("primitive/cube", Transform3D(), "energy")))

        // associateBy keeps the last definition for a repeated id, so two definitions sharing an
        // id would leave only the later one in this list; every id here must stay unique.
        return listOf(
            arena, kartFallback, wake, ripple, displacement, mine, projectile, grenade, grenadeMarker, snowball, maceSpike, healthBar,
            pickupBoost, pickupRapid,
            effect, effectMuzzle, effectImpact, effectExplosion, effectSparkle, effectSpray,
            geyserColumn, geyserVent,
            effectShield, effectRespawn, invincibleBubble, driftLog,
            blastBall, blastRing, blastChunk,
        ).associateBy { it.id }
    }
}
