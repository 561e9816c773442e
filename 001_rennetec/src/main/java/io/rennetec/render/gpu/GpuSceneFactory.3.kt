package io.rennetec.render.gpu

import io.rennetec.game.ArenaLayout
import io.rennetec.game.FeedbackEventKind
import io.rennetec.game.GameSnapshot
import io.rennetec.game.Obstacle
import io.rennetec.game.Vector2
import io.rennetec.boats.BoatModels
import io.rennetec.render.ArenaAtmosphere
import io.rennetec.render.StaticArenaMesh
import io.rennetec.render.math.Vec3
import io.rennetec.render.water.VortexSurge
import io.rennetec.render.water.WaterField
import kotlin.math.max
import kotlin.math.sqrt

class GpuSceneFactory {
    private var cachedArenaKey: Int? = null
    private var cachedAssets: GpuSceneAssets? = null
    private var cachedWaterField: WaterField? = null

    private var cachedAtmosphereRevision: Int? = null
    private var atmosphere: ArenaAtmosphere = ArenaAtmosphere.from(ArenaLayout.active.theme)

    private var lastSwallowX = 0f
    private var lastSwallowZ = 0f
    /**
     * Starting at -Float.MAX_VALUE makes the first age huge, so no death pulse shows before any
     * swallow.
     */
    private var lastSwallowTime = -Float.MAX_VALUE

    private val blastIds = InstanceIds("blast/")
    private val blasts = BlastTracker()

    private fun vortexSurge(snapshot: GameSnapshot, renderTime: Float): VortexSurge {
        // Only the newest Swallowed event in a snapshot is kept, so two swallows in one frame
        // leave the death pulse at the later one.
        snapshot.events.lastOrNull { it.kind == FeedbackEventKind.Swallowed }?.let { event ->
            lastSwallowX = event.position.x
            lastSwallowZ = event.position.y
            lastSwallowTime = renderTime
        }
        val age = renderTime - lastSwallowTime
        // The death envelope falls off quadratically from 1 to 0 over deathDurationSeconds: at
        // half the duration it is 0.25. A negative age, as when renderTime goes backwards, gives
        // 0.
        val death = if (age < 0f || age >= vortex.deathDurationSeconds) 0f else {
            val linear = 1f - age / vortex.deathDurationSeconds
            linear * linear
        }
        val player = snapshot.karts.firstOrNull { it.isPlayer && it.alive }
        // Suction is the strongest single whirlpool pull on the live player, not a sum. It is 0
        // with no live player or no whirlpools.
        val suction = if (player == null) 0f else ArenaLayout.whirlpools.maxOfOrNull { spot ->
            spot.influenceAt(player.position)
        } ?: 0f
        return VortexSurge(
            centreX = player?.position?.x ?: 0f,
            centreZ = player?.position?.y ?: 0f,
            suction = suction,
            deathX = lastSwallowX,
            deathZ = lastSwallowZ,
            deathEnvelope = death,
        )
    }

    // Adds the instances of every live knockout blast. Detail drops when many blasts are live or
    // when the eye is close, and the total is capped at 180 instances.
    private fun addKnockoutBlasts(instances: MutableList<SceneInstance>, renderTime: Float, eye: Vec3) {
        val live = blasts.activeCount
        if (live == 0) return
        // Scale by live count: 1 or 2 blasts keep full detail, 3 or 4 drop to 0.6, more drop to
        // 0.35.
        val crowd = when { live <= 2 -> 1f; live <= 4 -> 0.6f; else -> 0.35f }
        var card = 0
        for (i in 0 until blasts.slotCount) {
            val kind = blasts.kindAt(i) ?: continue
            val age = renderTime - blasts.startAt(i)
            if (age < 0f || age >= kind.durationSec) continue
            val x = blasts.xAt(i)
            val z = blasts.zAt(i)
            val seed = blasts.seedAt(i)
            val position = Vector2(x, z)
            val height = ArenaLayout.surfaceHeightAt(position)
            // Over water the blast sits on the moving water surface.
            val baseY = height + if (height <= 0f) waterHeightAt(position, renderTime) else 0f
            val toEyeX = eye.x - x
            val toEyeY = eye.y - baseY
            val toEyeZ = eye.z - z
            // Clamping to 1 keeps the direction finite when the eye sits on the blast centre.
            val toEye = sqrt(toEyeX * toEyeX + toEyeY * toEyeY + toEyeZ * toEyeZ).coerceAtLeast(1f)
            val nx = toEyeX / toEye
            val ny = toEyeY / toEye
            val nz = toEyeZ / toEye
            // Within 320 units the detail is capped at 0.7 even for a lone blast.
            val lod = if (toEye < 320f) minOf(crowd, 0.7f) else crowd
            BlastChoreography.layout(kind, age, seed, lod) { part, ox, oy, oz, sx, sy, sz, spin, dim ->
                if (card >= 180) return@layout
                val pull = blastLayer(part)
                val px = x + ox + nx * pull
                val py = baseY + oy + ny * pull
                val pz = z + oz + nz * pull
                // Ball parts fade out as the eye gets near or inside them.
                val model = blastModel(part)
                val light: Float
                if (model == "model/blast-ball") {
                    val ex = px - eye.x
                    val ey = py - eye.y
                    val ez = pz - eye.z
                    // The distance is measured to the ball's rough surface, using half its largest
                    // scale. At 70 or more units clear the ball keeps its full dim, at 35 it is
                    // halved, and inside it the value is 0.
                    val clear = sqrt(ex * ex + ey * ey + ez * ez) - max(sx, max(sy, sz)) * 0.5f
                    light = dim * (clear / 70f).coerceIn(0f, 1f)
                    // Nearly invisible balls are skipped without taking an id, so the ids stay
                    // dense.
                    if (light < 0.01f) return@layout
                } else {
                    light = dim
                }
                val transform = Transform3D(
                    Vec3(px, py, pz),
                    if (part == BlastPart.Debris) Vec3(spin * 1.3f, spin, spin * 0.7f)
                    else Vec3(0f, spin, 0f),
                    Vec3(sx, sy, sz),
                )
                instances += SceneInstance(
                    id = blastIds.get(card++),
                    kind = InstanceKind.Effect,
                    modelId = model,
                    localFromModel = transform,
                    worldFromModel = transform,
                    tint = 1f,
                    materialOverrides = blastMaterials(part),
                    dim = light,
                )
            }
        }
    }

    private fun blastModel(part: BlastPart): String = when (part) {
        BlastPart.Flash, BlastPart.Core, BlastPart.Fire, BlastPart.Ember, BlastPart.Smoke,
        BlastPart.Plume -> "model/blast-ball"
        BlastPart.Debris -> "model/blast-chunk"
        BlastPart.Shock, BlastPart.WaterRing -> "model/blast-ring"
        BlastPart.Spray -> "model/effect-spray"
        BlastPart.Spark -> "model/effect"
        BlastPart.Stem, BlastPart.CapFire, BlastPart.CapSmoke -> "model/blast-ball"
    }

    private fun blastMaterials(part: BlastPart): Map<String, String> = when (part) {
        BlastPart.Flash -> BLAST_FLASH_MATERIALS
        BlastPart.Core -> BLAST_CORE_MATERIALS
        BlastPart.Fire, BlastPart.CapFire -> BLAST_FIRE_MATERIALS
        BlastPart.Ember -> BLAST_EMBER_MATERIALS
        BlastPart.Smoke, BlastPart.Stem, BlastPart.CapSmoke -> BLAST_SMOKE_MATERIALS
        BlastPart.Plume -> BLAST_PLUME_MATERIALS
        BlastPart.Shock -> BLAST_SHOCK_MATERIALS
        BlastPart.WaterRing, BlastPart.Spray -> BLAST_WATER_MATERIALS
        BlastPart.Debris -> BLAST_DEBRIS_MATERIALS
        BlastPart.Spark -> BLAST_SPARK_MATERIALS
    }

    // How far a part sits off the surface along the line to the camera.
    private fun blastLayer(part: BlastPart): Float = when (part) {
        BlastPart.Flash -> 8f
        BlastPart.Core -> 6f
        BlastPart.Spark -> 3f
        BlastPart.Fire, BlastPart.CapFire -> 4f
        BlastPart.Ember -> 2f
        BlastPart.Shock, BlastPart.WaterRing -> 1f
        BlastPart.Smoke, BlastPart.Plume, BlastPart.Debris, BlastPart.Spray -> 0f
        BlastPart.Stem, BlastPart.CapSmoke -> 0f
    }

    private fun refreshAtmosphere() {
        val revision = ArenaLayout.revision
        val cached = cachedAtmosphereRevision
        // A null cache also counts as a miss, so the first call always rebuilds from the active
        // theme.
        if (cached == null || cached != revision) {
            atmosphere = ArenaAtmosphere.from(ArenaLayout.active.theme)
            cachedAtmosphereRevision = revision
        }
    }

    private fun waterHeightAt(position: Vector2, renderTime: Float): Float {
        // Without a built water field the surface is taken as flat at 0.
        val field = cachedWaterField ?: return 0f
        return getWater().heightAt(position.x, position.y, renderTime, field.energyAt(position.x, position.y))
    }

    private fun assetsFor(obstacles: List<Obstacle>): GpuSceneAssets {
        // The cache key folds the obstacle key, the arena revision and the boat model revision
        // with a factor of 31, so a change to any of the three rebuilds every asset. Two different
        // inputs that hash to the same key would reuse stale assets.
        val key = ((obstacleKey(obstacles) * 31 + ArenaLayout.revision) * 31 + BoatModels.revision)
        cachedAssets?.let { cached ->
            if (cachedArenaKey == key) return cached
        }
        refreshAtmosphere()
        val staticMesh = StaticArenaMesh(obstacles)
        val arena = arenaMesh(staticMesh)
        // Kept for waterHeightAt.
        cachedWaterField = staticMesh.waterField
        val meshes = GpuMeshLibrary.meshes() + (arena.id to arena)
        val dynamic = dynamicMaterials()

        // Each arena primitive's material id ends in its ARGB colour, written in hex.
        val arenaMaterials = arena.primitives.associate { primitive ->
            val argb = primitive.materialId.substringAfterLast('/').toLong(16).toInt()
            primitive.materialId to materialForArenaColor(
                id = primitive.materialId,
                argb = argb,
                waterShade = arenaWaterShade(primitive.materialId),
                vortex = arenaIsVortex(primitive.materialId),
            )
        }
        val materials = dynamic + arenaMaterials

        val boatMeshes = HashMap<String, IndexedMesh>()
        val boatMaterials = HashMap<String, GpuMaterial>()
        val boatTextures = HashMap<String, GpuTexture>()
        val boatModels = HashMap<String, ModelDefinition>()
        for ((id, model) in BoatModels.loaded) {
            boatMeshes.putAll(model.meshes)
            boatMaterials.putAll(model.materials)
            boatTextures.putAll(model.textures)
            boatModels[model.model.id] = model.model
            val slotId = BoatModels.slotModelId(id)
            // Each boat also gets a slot model with every part on the "body" material, so one
            // override can recolour the whole hull.
            boatModels[slotId] = ModelDefinition(
                id = slotId,
                parts = model.model.parts.map { it.copy(materialId = "body") },
            )
        }
        // Boat entries are added last and so replace any library mesh, material or model with the
        // same id.
        val meshesFinal = meshes + boatMeshes
        val materialsFinal = materials + boatMaterials
        val modelsFinal = modelDefinitions() + boatModels
        val assets = GpuSceneAssets(
            id = "boat-brawl-v42-glb-boats-$key",
            meshes = meshesFinal,
            materials = materialsFinal,
            models = modelsFinal,
            textures = boatTextures,
        )
        cachedArenaKey = key
        cachedAssets = assets
        return assets
    }

    private companion object {
        val BLAST_FLASH_MATERIALS = mapOf("body" to "material/effect-flash")
        val BLAST_SHOCK_MATERIALS = mapOf("body" to "material/effect-ring")
        val BLAST_CORE_MATERIALS = mapOf("body" to "material/effect-fire")
        val BLAST_FIRE_MATERIALS = mapOf("body" to "material/effect-fire")
        val BLAST_EMBER_MATERIALS = mapOf("body" to "material/blast-ember")
        val BLAST_SMOKE_MATERIALS = mapOf("body" to "material/blast-smoke")
        val BLAST_PLUME_MATERIALS = mapOf("body" to "material/blast-ash")
        val BLAST_DEBRIS_MATERIALS = mapOf("body" to "material/blast-debris")
        val BLAST_SPARK_MATERIALS = mapOf("body" to "material/blast-spark")
        val BLAST_WATER_MATERIALS = mapOf("body" to "material/effect-spray")
    }
}
