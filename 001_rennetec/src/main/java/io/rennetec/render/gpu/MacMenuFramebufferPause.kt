/*
 * Wraps the renderer's pause as a suspend block that runs in a coroutine scope.
 */
package io.rennetec.render.gpu

import kotlinx.coroutines.CoroutineScope

internal fun MacMenuFramebufferPause(renderer: MacMenuFramebuffer): suspend CoroutineScope.() -> Unit = {
    renderer.pause()
}
