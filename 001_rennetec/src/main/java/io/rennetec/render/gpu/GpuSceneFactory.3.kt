/*
 * Holds the state a GPU scene builder keeps between frames: arena assets and a water field cached
 * under an Int arena key, an atmosphere from the active arena theme, the last swallow position and
 * time, and blast instance ids with a tracker. The companion maps each blast layer's body slot to
 * a material id.
 */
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
    /**
     * Null until an arena has been cached, so no real key can match before the first build.
     */
    private var cachedArenaKey: Int? = null
    private var cachedAssets: GpuSceneAssets? = null
    private var cachedWaterField: WaterField? = null

    private var cachedAtmosphereRevision: Int? = null
    /**
     * Built once from the theme active when the factory is created, while the revision above
     * starts null.
     */
    private var atmosphere: ArenaAtmosphere = ArenaAtmosphere.from(ArenaLayout.active.theme)

    private var lastSwallowX = 0f
    private var lastSwallowZ = 0f
    /**
     * Starts at the most negative finite Float, far below any real clock time.
     */
    private var lastSwallowTime = -Float.MAX_VALUE

    private val blastIds = InstanceIds("blast/")
    private val blasts = BlastTracker()

    private companion object {
        val BLAST_FLASH_MATERIALS = mapOf("body" to "material/effect-flash")
        val BLAST_SHOCK_MATERIALS = mapOf("body" to "material/effect-ring")
        // Core and fire layers share the same fire material.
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
