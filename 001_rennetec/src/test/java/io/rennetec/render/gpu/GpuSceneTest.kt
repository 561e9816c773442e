/*
 * Builds GPU scene frames from seeded beacon-bay match snapshots and checks what GpuSceneFactory
 * emits. A frame must hold one instance per kart, per live projectile and per live pickup, and
 * every model and material those instances name must resolve. Split screen must give one followed
 * pane per human seat, plus an overview pane for three seats. The test also checks a software
 * turntable image of the default boat and that the primitive meshes are wound outward.
 */
package io.rennetec.render.gpu

import androidx.compose.ui.graphics.toPixelMap
import io.rennetec.boats.Boat
import io.rennetec.boats.BoatModels
import io.rennetec.game.GameEngine
import io.rennetec.game.GameSnapshot
import io.rennetec.settings.MatchConfig
import kotlinx.coroutines.runBlocking
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class GpuSceneTest {
    /** A seeded match with [humans] seats, stepped until [ready] or 90 seconds. */
    private fun match(humans: Int = 1, ready: (GameSnapshot) -> Boolean = { true }): GameSnapshot {
        val engine = GameEngine(Random(41))
        // Humans and bots always add up to seven seats.
        engine.resetMatch(MatchConfig(humanCount = humans, botCount = 7 - humans, arenaId = "beacon-bay"))
        var snapshot = engine.snapshot()
        var steps = 0
        // The step counter is checked first, so at most 5400 steps run, which is 90 s at 1/60 s
        // each.
        while (steps++ < 60 * 90 && !ready(snapshot)) {
            engine.update(1f / 60f)
            snapshot = engine.snapshot()
        }
        return snapshot
    }

    @Test
    fun frameHasOneInstancePerBoatShotAndCrateAndResolvesEveryModelAndMaterial() {
        val snapshot = match { shot -> shot.projectiles.any { it.alive } && shot.pickups.any { it.alive } }
        assertTrue(snapshot.projectiles.any { it.alive } && snapshot.pickups.any { it.alive })
        val frame = GpuSceneFactory().createFrame(snapshot)
        // Counting instances per id lets each expected id be checked for exactly one entry, which
        // also catches duplicates.
        val ids = frame.instances.groupingBy { it.id }.eachCount()
        snapshot.karts.forEach { assertEquals(1, ids["kart/${it.id}"]) }
        snapshot.projectiles.filter { it.alive }.forEach { assertEquals(1, ids["projectile/${it.id}"]) }
        snapshot.pickups.filter { it.alive }.forEach { assertEquals(1, ids["pickup/${it.id}"]) }
        for (instance in frame.instances) {
            assertTrue(instance.modelId in frame.assets.models, "${instance.id} draws unknown ${instance.modelId}")
            instance.materialOverrides.values.forEach { assertTrue(it in frame.assets.materials, "${instance.id} paints unknown $it") }
        }
    }

    @Test
    fun splitPanesGiveOneFollowedPanePerSeatAndAnOverviewForThree() {
        for (seats in 2..4) {
            val snapshot = match(humans = seats)
            val viewers = (0 until seats).toList()
            val panes = GpuSceneFactory().createSplitPanes(snapshot, viewers)
            // Three seats give four panes, the fourth being the overview checked below. Two and
            // four seats give one pane per seat.
            assertEquals(if (seats == 3) 4 else seats, panes.size)
            // In each seat's pane only that seat's kart is flagged isPlayer, and its id equals the
            // seat index.
            viewers.forEach { seat -> assertEquals(seat, panes[seat].snapshot.karts.single { it.isPlayer }.id) }
            assertNotEquals(panes[0].frame.camera.eye, panes[1].frame.camera.eye)
            if (seats == 3) {
                val overview = panes.last()
                assertTrue(overview.overview && overview.snapshot.karts.none { it.isPlayer })
                // The overview's fog must end farther out than that of a followed pane.
                assertTrue(overview.frame.environment.fogEnd > panes[0].frame.environment.fogEnd)
            }
        }
    }

    @Test
    fun softwareTurntableDrawsThePlaceholderBoat() = runBlocking {
        val hull = bakeMenuHull(assertNotNull(BoatModels.load(Boat.default)))
        val image = TurntableFrameRenderer(hull, MenuHullScratch(hull.triCount), 0.85f, 96, 64)(this)
        val pixels = image.toPixelMap()
        val covered = (0 until 96).sumOf { x -> (0 until 64).count { y -> pixels[x, y].alpha > 0.5f } }
        // The boat must cover at least 200 of the 6144 pixels, but not all of them.
        assertTrue(covered in 200 until 96 * 64, "boat covers $covered pixels")
        assertTrue(pixels[48, 32].alpha > 0.5f)
    }

    @Test
    fun solidPrimitivesWindEveryFaceOutward() {
        for (id in listOf(GpuMeshLibrary.Cube, GpuMeshLibrary.Cylinder, GpuMeshLibrary.Octahedron)) {
            val mesh = GpuMeshLibrary.meshes().getValue(id)
            val p = mesh.positions
            mesh.indices.chunked(3).forEach { (a, b, c) ->
                assertTrue((p[b] - p[a]).cross(p[c] - p[a]).dot(p[a] + p[b] + p[c]) > 0f, "$id winds triangle $a, $b, $c inward")
            }
        }
    }
}
