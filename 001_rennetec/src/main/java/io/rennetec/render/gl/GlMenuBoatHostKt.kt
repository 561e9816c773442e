@file:JvmName("GlMenuBoatHostKt")

package io.rennetec.render.gl

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot

/**
 * Reports this node's size and root-relative position, together with the
 * root size, whenever it is laid out with a non-empty size.
 */
internal fun Modifier.trackMenuPreview(onLayout: (MenuPreviewLayout) -> Unit): Modifier =
    onGloballyPositioned { coordinates ->
        val root = coordinates.findRootCoordinates().size
        // This position is relative to the root layout, not the window or screen.
        val local = coordinates.positionInRoot()
        // Zero-width or zero-height layouts are skipped, so the callback never receives an empty
        // size.
        if (coordinates.size.width > 0 && coordinates.size.height > 0) {
            onLayout(
                MenuPreviewLayout(
                    widthPx = coordinates.size.width,
                    heightPx = coordinates.size.height,
                    rootWidthPx = root.width,
                    rootHeightPx = root.height,
                    xPx = local.x,
                    yPx = local.y,
                ),
            )
        }
    }
