package io.rennetec.render.gpu

/** Quality settings for the menu boat preview, kept as plain globals. */
object MenuBoatQuality {
    /** Render the hull at the overlay's displayed resolution. */
    var nativeRendering = true

    /** Frame rate cap for the overlay. */
    var maxFramesPerSecond = 60

    /** Keep drawing the visible overlay while the main window is behind another app. */
    var backgroundRendering = false

    /** Long-edge cap on the heap raster. */
    var maxRasterEdge = 1600

    /** Upscale oversized hull renders bilinearly instead of nearest-neighbour. */
    var smoothUpscale = false
}
