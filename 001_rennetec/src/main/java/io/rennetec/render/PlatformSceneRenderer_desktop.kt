/*
 * Desktop helpers for the AWT-hosted GL scene. One reports a window's content area in screen
 * coordinates as HudWindowBounds. The other builds the OpenGL context request for the current
 * operating system.
 */
package io.rennetec.render

import java.awt.Container
import java.awt.Point
import java.awt.Window
import javax.swing.RootPaneContainer
import org.lwjgl.opengl.awt.GLData

internal fun Window.contentBoundsOnScreen(): HudWindowBounds {
    val content: Container = (this as? RootPaneContainer)?.contentPane ?: this
    // A hidden window or empty content pane yields all-zero bounds, because locationOnScreen
    // throws for a component that is not showing.
    if (!isShowing || content.width <= 0 || content.height <= 0) {
        return HudWindowBounds(0, 0, 0, 0)
    }
    // Fall back to the window's own location if the content pane cannot report one.
    val origin = runCatching {
        content.locationOnScreen
    }.getOrElse {
        Point(locationOnScreen)
    }
    return HudWindowBounds(
        x = origin.x,
        y = origin.y,
        width = content.width,
        height = content.height,
    )
}

fun sceneGlData(): GLData =
    GLData().apply {
        // A missing os.name property counts as non-macOS.
        val macOs = (System.getProperty("os.name") ?: "").contains("mac", ignoreCase = true)
        if (macOs) {
            // macOS asks for 4.1 with no profile set; other systems ask for a 3.3 core profile.
            profile = null
            majorVersion = 4
            minorVersion = 1
        } else {
            profile = GLData.Profile.CORE
            majorVersion = 3
            minorVersion = 3
        }
        // 24-bit depth, 4x multisampling, double buffering, and swap interval 1 (synced to
        // vertical refresh).
        depthSize = 24
        samples = 4
        doubleBuffer = true
        swapInterval = 1
    }
