package io.rennetec.render.gpu

import kotlinx.coroutines.CoroutineScope

internal fun MacMenuBoatPreviewMacMenuBoatPreviewClosure2x1x1(renderer: MacMenuFramebuffer): suspend CoroutineScope.() -> Unit = {
    renderer.pause()
}
