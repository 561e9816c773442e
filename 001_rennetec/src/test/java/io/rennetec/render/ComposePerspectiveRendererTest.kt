/*
 * Renders one engine snapshot offscreen through ComposePerspectiveRenderer.Scene at 320 by 180. It
 * then counts the pixels that come close to the active arena's lagoon colour.
 */
package io.rennetec.render

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import io.rennetec.game.ArenaLayout
import io.rennetec.game.GameEngine
import kotlin.math.abs
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertTrue

class ComposePerspectiveRendererTest {
    @Test
    fun snapshotIsDrawnWithTheArenaWaterColour() {
        val engine = GameEngine(Random(5))
        repeat(60) { engine.update(1f / 60f) }
        val snapshot = engine.snapshot()
        val scene = ImageComposeScene(320, 180) {
            ComposePerspectiveRenderer.Scene(snapshot, Modifier.fillMaxSize())
        }
        val pixels = try {
            scene.render().toComposeImageBitmap().toPixelMap()
        } finally {
            scene.close()
        }
        val water = ArenaLayout.active.theme.lagoonArgb
        // Compares the blue, green and red bytes, at shifts 0, 8 and 16, each within 8 of the
        // water colour; alpha is ignored.
        fun near(argb: Int) = (0..16 step 8).all { abs((argb ushr it and 0xFF) - (water ushr it and 0xFF)) <= 8 }
        val wet = (0 until 180).sumOf { y -> (0 until 320).count { x -> near(pixels[x, y].toArgb()) } }
        // More than one twentieth of the frame, 2880 of 57600 pixels, must show water.
        assertTrue(wet > 320 * 180 / 20, "$wet pixels show the water colour")
    }
}
