/*
 * Supplies the cleanup for a Compose DisposableEffect around the macOS menu renderer. dispose only
 * queues the teardown on the renderer's executor and returns at once, so closing happens later on
 * that thread. The renderer closes first and the dispatcher second, within one task.
 */
package io.rennetec.render.gpu

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.ExecutorCoroutineDispatcher

/**
 * Closes the renderer on its executor and always closes the renderer dispatcher afterward.
 */
internal class MacMenuFramebufferShutdown(
    private val executor: ExecutorService,
    private val renderer: MacMenuFramebuffer,
    private val dispatcher: ExecutorCoroutineDispatcher,
) : DisposableEffectResult {
    override fun dispose() {
        // Closing runs on the renderer's executor because GL teardown needs the thread holding the
        // context.
        executor.execute {
            try {
                renderer.close()
            } finally {
                // The dispatcher closes even if renderer teardown throws, so its thread never
                // outlives the renderer.
                dispatcher.close()
            }
        }
    }
}
