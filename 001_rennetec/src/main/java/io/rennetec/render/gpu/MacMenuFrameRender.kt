package io.rennetec.render.gpu

import androidx.compose.ui.graphics.ImageBitmap
import io.rennetec.render.gl.GlMenuBoatState
import kotlinx.coroutines.CoroutineScope

/**
 * This runs in the receiving coroutine's context, which must be the renderer's thread.
 */
internal fun MacMenuFrameRender(renderer: MacMenuFramebuffer, state: GlMenuBoatState, width: Int, height: Int, time: Double): suspend CoroutineScope.() -> ImageBitmap = { renderer.render(state, width, height, time) }
