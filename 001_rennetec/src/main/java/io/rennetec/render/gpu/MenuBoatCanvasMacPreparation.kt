/*
 * Adapts the canvas's macOS context setup to a suspend function of a CoroutineScope; the scope
 * argument goes unused.
 */
package io.rennetec.render.gpu

import kotlinx.coroutines.CoroutineScope

/** Prepares the canvas's macOS rendering context. */
internal class MenuBoatCanvasMacPreparation(
    private val canvas: MenuBoatCanvas,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Only prepares the macOS context, launched from a coroutine scope.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        canvas.prepareMacContext()
    }
}
