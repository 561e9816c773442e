/*
 * Checks that GltfLoader bakes node transforms into mesh bounds and rejects a truncated file. It
 * also checks that BoatModels scales each boat to the standard length and beam, sinks it by its
 * fit, and paints its hull in the boat's accent colour.
 */
package io.rennetec.render.gltf

import io.rennetec.boats.Boat
import io.rennetec.boats.BoatFit
import io.rennetec.boats.BoatModels
import io.rennetec.render.gpu.PackedColor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking

class GltfLoaderTest {
    /**
     * Reads a file from the bundled boats resource folder. The non-null assertion fails at once if
     * the file is missing.
     */
    private fun bytes(file: String) =
        javaClass.getResourceAsStream("/composeResources/io.rennetec.resources/files/boats/$file")!!.readBytes()

    @Test
    fun nodeTransformsAreBakedIntoTheMesh() {
        // The placeholder is a unit cube under a node scaled (2, 1, 4) and lifted by 0.5.
        val mesh = GltfLoader.readGlb(bytes("riptide.glb"), "t").resolve(emptyMap()).meshes.values.single()
        // A unit cube spans -0.5..0.5. Scaling by (2, 1, 4) gives x -1..1, y -0.5..0.5 and z
        // -2..2, and the 0.5 lift moves y to 0..1.
        assertEquals(listOf(-1f, 0f, -2f, 1f, 1f, 2f), mesh.bounds.let { listOf(it.minimum.x, it.minimum.y, it.minimum.z, it.maximum.x, it.maximum.y, it.maximum.z) })
        // Twenty-four zero bytes must be rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { GltfLoader.readGlb(ByteArray(24), "t") }
    }

    @Test
    fun boatModelsAreFittedToTheStandardFootprint() = runBlocking {
        for (boat in listOf(Boat.Riptide, Boat.ImperialTide)) {
            val model = assertNotNull(BoatModels.load(boat))
            val b = model.meshes.values.single().bounds
            assertEquals(BoatFit.STANDARD_LENGTH, b.maximum.x - b.minimum.x, 0.01f)
            assertEquals(BoatFit.STANDARD_BEAM, b.maximum.z - b.minimum.z, 0.01f)
            // The lowest point sits at minus the fit's sink, so the hull reaches that far below
            // zero.
            assertEquals(-boat.fit.sink, b.minimum.y, 0.01f)
            val hull = model.materials.values.first()
            assertEquals(PackedColor(boat.accentArgb), hull.baseColor)
            assertEquals(BoatModels.HULL_ROUGHNESS, hull.roughness)
        }
    }
}
