package io.rennetec.render.gl

import io.rennetec.render.gltf.GltfModel
import io.rennetec.render.gpu.MenuGpuTurntable
import io.rennetec.ui.hud.HudBitmap
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot

/**
 * Stateful OpenGL menu-boat host.
 *
 * Keeps a [GlSceneBackend] + [GlSpriteBatch] pair across frames, rebuilds the
 * turntable when the model changes and re-uploads the background texture when
 * the background bitmap changes.
 */
internal class GlMenuBoatHost(
    private val dialect: GlslDialect,
) {
    /**
     * Created lazily on the first render and kept until dispose; a failed creation is retried on
     * the next render.
     */
    private var backend: GlSceneBackend? = null
    private var sprites: GlSpriteBatch? = null
    private var source: GltfModel? = null
    private var turntable: MenuGpuTurntable? = null
    private var background: HudBitmap? = null
    /**
     * Texture id of the uploaded background; it is only meaningful once a background has been
     * uploaded.
     */
    private var texture: Int = 0

    fun pause() {
        turntable?.motion?.pause()
    }

    /**
     * Draws one menu-preview frame into [targetFramebuffer] (default 0).
     * Returns `false` only when the scene backend or the sprite batch cannot be
     * created; a missing model or background, or an empty size, draws nothing
     * and returns `true`.
     */
    fun render(
        gl: GlApi,
        state: GlMenuBoatState,
        width: Int,
        height: Int,
        time: Double,
        targetFramebuffer: Int = 0,
    ): Boolean {
        val menuModel = state.model ?: return true
        val bg = state.background ?: return true
        if (width <= 0 || height <= 0) return true

        // Returning false here leaves backend null, so the next frame tries creation again.
        val activeBackend = backend ?: run {
            val created = GlSceneBackend.create(gl, dialect)
            if (created == null) return false
            backend = created
            created
        }
        val activeSprites = sprites ?: run {
            val created = GlSpriteBatch.create(gl, dialect)
            if (created == null) return false
            sprites = created
            created
        }

        // Identity check: a new GltfModel instance rebuilds the turntable even if its contents are
        // equal. On the first frame source is null, so the turntable is always built before it is
        // used below.
        if (source !== menuModel) {
            source = menuModel
            turntable = MenuGpuTurntable(menuModel)
        }
        // Also compared by identity, so a new bitmap object triggers a re-upload every time it is
        // replaced.
        if (background !== bg) {
            // Drop the old background texture before uploading the new one.
            activeSprites.removeTexture("menu-background")
            texture = activeSprites.texture("menu-background", bg)
            background = bg
        }

        // The aspect ratio is width over height, e.g. 1920 / 1080 ≈ 1.78. The non-null assertion
        // holds because the model check above always assigns turntable.
        val output = turntable!!.frame(time, width.toFloat() / height.toFloat(), state.input)

        // The background sprite is drawn inside the backend's render callback, full-screen from
        // (0, 0) to (width, height).
        activeBackend.render(output, width, height, targetFramebuffer) {
            activeSprites.begin(width, height)
            activeSprites.draw(texture, 0f, 0f, width.toFloat(), height.toFloat())
            activeSprites.end()
        }
        return true
    }

    /**
     * Clearing source and background makes the next render rebuild the turntable and re-upload the
     * background.
     */
    fun dispose() {
        sprites?.dispose()
        backend?.dispose()
        sprites = null
        backend = null
        background = null
        source = null
        turntable = null
    }
}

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
